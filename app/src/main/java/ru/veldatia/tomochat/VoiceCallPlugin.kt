/*
 * Bridges the web layer and VoiceCallService as the VoiceCall Capacitor plugin. start, update and
 * stop send intents to that service, carrying the channel name, the mute and deafen state and the
 * notification labels taken from the call. Control actions come back as broadcasts with the
 * CONTROL_EVENT action. The receiver registered in load turns them into "controlAction" events for
 * JS listeners until handleOnDestroy unregisters it.
 */
package ru.veldatia.tomochat

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "VoiceCall")
class VoiceCallPlugin : Plugin() {
    /**
     * Guards against registering or unregistering the receiver twice, since unregistering a
     * receiver that is not registered throws.
     */
    private var receiverRegistered = false
    private val controlReceiver = object : BroadcastReceiver() {
        override fun onReceive(receiverContext: Context, intent: Intent) {
            // Extras are passed on as sent: an absent action becomes null and absent flags become
            // false.
            notifyListeners("controlAction", JSObject().apply {
                put("action", intent.getStringExtra("action"))
                put("muted", intent.getBooleanExtra("muted", false))
                put("deafened", intent.getBooleanExtra("deafened", false))
            })
        }
    }

    override fun load() {
        super.load()
        if (receiverRegistered) return
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        ContextCompat.registerReceiver(
            context,
            controlReceiver,
            IntentFilter("ru.veldatia.tomochat.voice.CONTROL_EVENT"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        receiverRegistered = true
    }

    override fun handleOnDestroy() {
        if (receiverRegistered) {
            context.unregisterReceiver(controlReceiver)
            receiverRegistered = false
        }
        super.handleOnDestroy()
    }

    @PluginMethod
    fun start(call: PluginCall) {
        startService("ru.veldatia.tomochat.voice.START", call, foreground = true)
    }

    @PluginMethod
    fun update(call: PluginCall) {
        startService("ru.veldatia.tomochat.voice.UPDATE", call, foreground = false)
    }

    /**
     * Creates or refreshes the "voice_calls" channel with low importance and reports whether
     * notifications can show. Creating a channel that already exists does not change an importance
     * the user set, so a channel the user turned off still reads as disabled. A missing channel
     * counts as enabled, leaving the app-wide setting to decide.
     */
    @PluginMethod
    fun checkNotificationAccess(call: PluginCall) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            "voice_calls",
            call.getString("channelTitle") ?: "Voice calls",
            NotificationManager.IMPORTANCE_LOW,
        )
        channel.description = call.getString("channelDescription") ?: "Voice call controls"
        channel.setShowBadge(false)
        manager.createNotificationChannel(channel)
        val channelEnabled = manager.getNotificationChannel("voice_calls")?.importance != NotificationManager.IMPORTANCE_NONE
        val enabled = NotificationManagerCompat.from(context).areNotificationsEnabled() && channelEnabled
        call.resolve(JSObject().put("enabled", enabled))
    }

    @PluginMethod
    fun stop(call: PluginCall) {
        // Stopping needs no extras and resolves even when the service was not running.
        context.stopService(Intent(context, VoiceCallService::class.java))
        call.resolve()
    }

    /**
     * Every label comes from the nested "labels" object, and a missing object or key puts a null
     * extra. Missing muted or deafened flags are sent as false. The channel title here is
     * labels.channelTitle, while checkNotificationAccess reads a top-level channelTitle.
     */
    private fun startService(action: String, call: PluginCall, foreground: Boolean) {
        val intent = Intent(context, VoiceCallService::class.java)
            .setAction(action)
            .putExtra("channelName", call.getString("channelName"))
            .putExtra("notificationChannelTitle", call.getObject("labels")?.getString("channelTitle"))
            .putExtra("notificationChannelDescription", call.getObject("labels")?.getString("channelDescription"))
            .putExtra("muted", call.getBoolean("muted") ?: false)
            .putExtra("deafened", call.getBoolean("deafened") ?: false)
            .putExtra("muteLabel", call.getObject("labels")?.getString("mute"))
            .putExtra("unmuteLabel", call.getObject("labels")?.getString("unmute"))
            .putExtra("deafenLabel", call.getObject("labels")?.getString("deafen"))
            .putExtra("undeafenLabel", call.getObject("labels")?.getString("undeafen"))
            .putExtra("hangupLabel", call.getObject("labels")?.getString("hangup"))
            .putExtra("micMutedLabel", call.getObject("labels")?.getString("micMuted"))
            .putExtra("micActiveLabel", call.getObject("labels")?.getString("micActive"))
            .putExtra("soundMutedLabel", call.getObject("labels")?.getString("soundMuted"))
            .putExtra("soundActiveLabel", call.getObject("labels")?.getString("soundActive"))
        try {
            // Only the START intent uses startForegroundService, which obliges the service to
            // enter the foreground. UPDATE uses a plain startService.
            if (foreground) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
            call.resolve()
        } catch (error: Exception) {
            call.reject("Не удалось запустить фоновый голосовой режим", error)
        }
    }
}
