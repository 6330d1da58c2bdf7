/*
 * Exposes Android call audio routing to the web layer as the AudioRoute Capacitor plugin. Each
 * JS-callable method reads or changes the AudioManager, then answers with routePayload, so callers
 * always get the route as it stands after the change. On Android 12 (API S) and later it works
 * through communication devices, whose numeric ids getDevices hands out and selectDevice matches
 * back. On older versions it uses the speakerphone flag and the fixed ids "speaker" and
 * "earpiece". Device types are reduced to four route names: speaker, earpiece, headset and
 * bluetooth.
 */
package ru.veldatia.tomochat

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "AudioRoute")
class AudioRoutePlugin : Plugin() {
    /**
     * Lists selectable outputs as objects with id, name and route. On API S and later, devices
     * whose type routeForType does not map are left out. A missing or blank product name falls
     * back to routeLabel, so an earpiece with no name is listed as "Phone".
     */
    @PluginMethod
    fun getDevices(call: PluginCall) {
        try {
            val devices = JSArray()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                getAudioManager().availableCommunicationDevices
                    .mapNotNull { device ->
                        routeForType(device.type)?.let { route ->
                            JSObject()
                                .put("id", device.id.toString())
                                .put(
                                    "name",
                                    device.productName?.toString()?.takeIf { it.isNotBlank() } ?: routeLabel(route)
                                )
                                .put("route", route)
                        }
                    }
                    .forEach(devices::put)
            } else {
                // These two ids are the only ones selectDevice accepts below API S.
                devices.put(JSObject().put("id", "speaker").put("name", "Speaker").put("route", "speaker"))
                devices.put(JSObject().put("id", "earpiece").put("name", "Phone").put("route", "earpiece"))
            }

            call.resolve(JSObject().put("devices", devices))
        } catch (error: Exception) {
            // Any AudioManager failure rejects the call with the exception message, and the same
            // holds for the other methods.
            call.reject(error.message)
        }
    }

    @PluginMethod
    fun getRoute(call: PluginCall) {
        call.resolve(routePayload())
    }

    /**
     * A voice value of true switches to MODE_IN_COMMUNICATION and then picks the built-in speaker.
     * Any other value, including a missing flag, restores MODE_NORMAL and on API S and later
     * clears the chosen communication device. Below API S, leaving voice mode keeps the
     * speakerphone flag as it was.
     */
    @PluginMethod
    fun setMode(call: PluginCall) {
        val voice = call.getBoolean("voice") == true
        try {
            getAudioManager().mode = if (voice) AudioManager.MODE_IN_COMMUNICATION else AudioManager.MODE_NORMAL
            if (voice) {
                selectDevice(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                getAudioManager().clearCommunicationDevice()
            }
            call.resolve(routePayload())
        } catch (error: Exception) {
            call.reject(error.message)
        }
    }

    @PluginMethod
    fun setSpeaker(call: PluginCall) {
        // A missing "on" counts as false, which routes to the earpiece.
        val speaker = call.getBoolean("on") == true
        try {
            selectDevice(if (speaker) AudioDeviceInfo.TYPE_BUILTIN_SPEAKER else AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
            call.resolve(routePayload())
        } catch (error: Exception) {
            call.reject(error.message)
        }
    }

    /**
     * Routes to the device whose id matches one returned by getDevices. A missing id rejects
     * before the audio system is touched.
     */
    @PluginMethod
    fun selectDevice(call: PluginCall) {
        val id = call.getString("id")
        if (id == null) {
            call.reject("device id required")
            return
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Ids are compared as strings because getDevices sends them as strings.
                val device = getAudioManager().availableCommunicationDevices.firstOrNull { it.id.toString() == id }
                if (device == null) {
                    call.reject("audio device unavailable")
                } else {
                    getAudioManager().setCommunicationDevice(device)
                    call.resolve(routePayload())
                }
            } else {
                if (id == "speaker") {
                    getAudioManager().isSpeakerphoneOn = true
                } else if (id == "earpiece") {
                    getAudioManager().isSpeakerphoneOn = false
                } else {
                    call.reject("audio device unavailable")
                    return
                }
                call.resolve(routePayload())
            }
        } catch (error: Exception) {
            call.reject(error.message)
        }
    }

    /**
     * Internal helper shared by setMode and setSpeaker, which chooses by AudioDeviceInfo type
     * rather than by id. If the device list is empty on API S and later, nothing changes. Below
     * API S, any type other than the built-in speaker turns speakerphone off.
     */
    private fun selectDevice(type: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Falls back to the first available device when no device of the requested type exists
            val device = getAudioManager().availableCommunicationDevices.firstOrNull { it.type == type }
                ?: getAudioManager().availableCommunicationDevices.firstOrNull()
            if (device != null) {
                getAudioManager().setCommunicationDevice(device)
            }
            return
        }
        getAudioManager().isSpeakerphoneOn = type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
    }

    /**
     * Reports the active route. On API S and later, no communication device, or a type outside the
     * mapped ones, reads as "speaker". Older versions check flags in a fixed order, so with
     * Bluetooth SCO on and a wired headset plugged in the answer is "bluetooth". With none of the
     * flags set it is "earpiece".
     */
    private fun currentRoute(): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val type = getAudioManager().communicationDevice?.type ?: return "speaker"
            when (type) {
                AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> return "speaker"
                AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> return "earpiece"
                AudioDeviceInfo.TYPE_WIRED_HEADSET,
                AudioDeviceInfo.TYPE_USB_DEVICE,
                AudioDeviceInfo.TYPE_USB_HEADSET -> return "headset"
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                AudioDeviceInfo.TYPE_BLE_HEADSET,
                AudioDeviceInfo.TYPE_BLE_SPEAKER -> return "bluetooth"
                else -> return "speaker"
            }
        }
        @Suppress("DEPRECATION")
        return when {
            getAudioManager().isBluetoothScoOn -> "bluetooth"
            getAudioManager().isWiredHeadsetOn -> "headset"
            getAudioManager().isSpeakerphoneOn -> "speaker"
            else -> "earpiece"
        }
    }

    private fun routePayload(): JSObject = JSObject().put("route", currentRoute())

    private fun getAudioManager(): AudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Maps the same types as currentRoute but returns null for the rest, which getDevices uses to
     * drop them.
     */
    private fun routeForType(type: Int): String? = when (type) {
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "speaker"
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "earpiece"
        AudioDeviceInfo.TYPE_WIRED_HEADSET,
        AudioDeviceInfo.TYPE_USB_DEVICE,
        AudioDeviceInfo.TYPE_USB_HEADSET -> "headset"
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
        AudioDeviceInfo.TYPE_BLE_HEADSET,
        AudioDeviceInfo.TYPE_BLE_SPEAKER -> "bluetooth"
        else -> null
    }

    /**
     * Any route other than the three listed, in practice "headset", gets the label "Headset".
     */
    private fun routeLabel(route: String): String = when (route) {
        "earpiece" -> "Phone"
        "speaker" -> "Speaker"
        "bluetooth" -> "Bluetooth"
        else -> "Headset"
    }
}
