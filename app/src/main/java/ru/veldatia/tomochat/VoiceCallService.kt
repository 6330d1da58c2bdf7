/*
 * Keeps a voice call going in the background for VoiceCallPlugin. START enters the foreground with
 * an ongoing notification on the "voice_calls" channel that tells the microphone and sound state
 * and offers mute or unmute, deafen or undeafen, and hangup. UPDATE refreshes it with the new state
 * and labels. Each action sends the CONTROL_EVENT broadcast back to this app. Stopping the service
 * removes the notification.
 */
package ru.veldatia.tomochat

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

class VoiceCallService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // The microphone type keeps the call's microphone open while the app is in the
            // background.
            "ru.veldatia.tomochat.voice.START" -> ServiceCompat.startForeground(
                this, NOTIFICATION_ID, buildNotification(intent), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
            )
            "ru.veldatia.tomochat.voice.UPDATE" ->
                getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, buildNotification(intent))
        }
        // A call the system ended is not restarted, since its state is gone with it.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    /**
     * Every label falls back to its default when the intent carries none. The actions offered are
     * the ones the current state calls for: unmute while muted, undeafen while deafened.
     */
    private fun buildNotification(intent: Intent): Notification {
        fun label(key: String, default: String) = intent.getStringExtra(key) ?: default
        // Recreating the channel updates its name and description but keeps the importance the
        // user set.
        val channel = NotificationChannel(
            CHANNEL_ID,
            label("notificationChannelTitle", "Голосовые звонки"),
            NotificationManager.IMPORTANCE_LOW,
        )
        channel.description = label("notificationChannelDescription", "Управление голосовым звонком")
        channel.setShowBadge(false)
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)

        val muted = intent.getBooleanExtra("muted", false)
        val deafened = intent.getBooleanExtra("deafened", false)
        val mic = if (muted) label("micMutedLabel", "Микрофон выключен") else label("micActiveLabel", "Микрофон включён")
        val sound = if (deafened) label("soundMutedLabel", "Звук выключен") else label("soundActiveLabel", "Звук включён")
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(label("channelName", "Голосовой звонок"))
            .setContentText("$mic · $sound")
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .addAction(
                0,
                if (muted) label("unmuteLabel", "Включить микрофон") else label("muteLabel", "Выключить микрофон"),
                control(1, if (muted) "unmute" else "mute", !muted, deafened),
            )
            .addAction(
                0,
                if (deafened) label("undeafenLabel", "Включить звук") else label("deafenLabel", "Выключить звук"),
                control(2, if (deafened) "undeafen" else "deafen", muted, !deafened),
            )
            .addAction(0, label("hangupLabel", "Завершить"), control(3, "hangup", muted, deafened))
            .build()
    }

    /**
     * The broadcast an action sends, addressed to this package, since VoiceCallPlugin's receiver is
     * not exported. muted and deafened carry the state the action asks for. Each action has its own
     * request code, so the three PendingIntents stay apart.
     */
    private fun control(requestCode: Int, action: String, muted: Boolean, deafened: Boolean): PendingIntent =
        PendingIntent.getBroadcast(
            this,
            requestCode,
            Intent("ru.veldatia.tomochat.voice.CONTROL_EVENT")
                .setPackage(packageName)
                .putExtra("action", action)
                .putExtra("muted", muted)
                .putExtra("deafened", deafened),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    companion object {
        private const val CHANNEL_ID = "voice_calls"
        private const val NOTIFICATION_ID = 1002
    }
}
