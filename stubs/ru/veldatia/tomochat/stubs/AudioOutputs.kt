/*
 * Stand-in for the phone's audio outputs: the built-in speaker and earpiece and, when plugged in or
 * paired, a wired or Bluetooth headset. Robolectric's AudioManager shadow lists them as the output
 * devices and the communication devices, each with its own id, as Android does.
 */
package ru.veldatia.tomochat.stubs

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.util.ReflectionHelpers

object AudioOutputs {
    private val types = mapOf(
        "speaker" to AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
        "earpiece" to AudioDeviceInfo.TYPE_BUILTIN_EARPIECE,
        "headset" to AudioDeviceInfo.TYPE_WIRED_HEADSET,
        "bluetooth" to AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
    )

    /** Makes [routes] (speaker, earpiece, headset, bluetooth) the outputs, with ids 1, 2, ... in order. */
    fun set(context: Context, routes: List<String>) {
        val devices = routes.mapIndexed { index, route ->
            AudioDeviceInfoBuilder.newBuilder().setType(types[route] ?: error("no such output: $route")).build().also {
                val port = ReflectionHelpers.getField<Any>(it, "mPort")
                ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(port, "mHandle"), "mId", index + 1)
            }
        }
        val audio = shadowOf(context.getSystemService(AudioManager::class.java))
        audio.setOutputDevices(devices)
        audio.setAvailableCommunicationDevices(devices)
    }
}
