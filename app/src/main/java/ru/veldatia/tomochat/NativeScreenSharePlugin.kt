/*
 * Exposes a Capacitor plugin that lets the web layer start and stop publishing the phone screen to
 * its own LiveKit room. `start` checks the arguments and opens the system screen-capture consent
 * screen. `onProjectionResult` takes the consent, builds the notification and the room, then
 * connects and enables screen share in a coroutine on `pluginScope`. Three fields hold the shared
 * state: `screenRoom`, `pendingStartCall` and `startJob`, which allow one active room and one
 * start in flight at a time. `stop`, `handleOnDestroy` and the capture-stopped callback each clear
 * `screenRoom` before calling `release()` on the room, so each room is torn down once.
 */
package ru.veldatia.tomochat

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.projection.MediaProjectionManager

import androidx.activity.result.ActivityResult
import androidx.core.app.NotificationCompat

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin

import io.livekit.android.LiveKit
import io.livekit.android.room.Room
import io.livekit.android.room.track.screencapture.ScreenCaptureParams

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Shares the device screen through a separate LiveKit room.
 */
@CapacitorPlugin(name = "NativeScreenShare")
class NativeScreenSharePlugin : Plugin() {
    /**
     * Holds the room from the moment it is built in `onProjectionResult`, before it has connected.
     * It is non-null while starting or sharing, and it is reset to null before `release()` is called
     * on the room.
     */
    private var screenRoom: Room? = null
    /**
     * Every coroutine in this plugin is launched here: the start job, `stop`, destroy teardown and
     * the capture-stopped callback. They all run in the context built from `SupervisorJob()` plus
     * `Dispatchers.Main`.
     */
    private val pluginScope =
        CoroutineScope(SupervisorJob().plus(Dispatchers.Main))
    /**
     * The call that is waiting for consent or for the connection to finish. It is non-null from
     * the end of `start` until the start job resolves or rejects, or until `cancelPendingStart`
     * runs.
     */
    private var pendingStartCall: PluginCall? = null
    /**
     * The coroutine that connects and publishes. It is kept so `cancelPendingStart` can reach it
     * while it is still running.
     */
    private var startJob: Job? = null

    @PluginMethod
    fun start(call: PluginCall) {
        // Rejects a second start while a room exists, including a room that is still connecting.
        if (screenRoom != null) {
            call.reject("Демонстрация экрана уже включена")
            return
        }
        // Rejects a second start while an earlier call is still waiting for consent or the
        // connection.
        if (pendingStartCall != null) {
            call.reject("Запуск демонстрации экрана уже выполняется")
            return
        }

        // The value is kept only when `isBlank` does not return true for it. A missing or
        // rejected `url` fails the call before the user sees any prompt.
        val server = call.getString("url")?.takeIf { !it.isBlank() } ?: run {
            call.reject("Не удалось получить доступ к демонстрации экрана")
            return
        }
        val token = call.getString("token")?.takeIf { !it.isBlank() } ?: run {
            call.reject("Не удалось получить доступ к демонстрации экрана")
            return
        }

        // A missing projection service rejects the call and leaves no pending state behind.
        val projectionManager =
            context.getSystemService(MediaProjectionManager::class.java) ?: run {
                call.reject("Демонстрация экрана не поддерживается на этом устройстве")
                return
            }
        // Android routes the consent result to `onProjectionResult` together with this same call,
        // and the call carries `url`, `token` and `labels` there.
        startActivityForResult(
            call,
            projectionManager.createScreenCaptureIntent(),
            "onProjectionResult",
        )
        // `onProjectionResult` compares the call it receives with this field and ignores results
        // for any other call.
        pendingStartCall = call
    }

    @PluginMethod
    fun stop(call: PluginCall) {
        // Always resolves, even when nothing was starting or sharing. Cancelling must come first,
        // so a start in progress cannot later resolve a call or keep a room that `stop` has
        // already cleared.
        pluginScope.launch {
            cancelPendingStart()
            stopScreenShare()
            call.resolve()
        }
    }

    /**
     * Teardown is only launched here, not awaited. `super.handleOnDestroy()` runs right away,
     * while the teardown coroutine may still be running.
     */
    override fun handleOnDestroy() {
        pluginScope.launch {
            cancelPendingStart()
            stopScreenShare()
        }
        super.handleOnDestroy()
    }

    @ActivityCallback
    fun onProjectionResult(call: PluginCall, result: ActivityResult) {
        // Ignores results that do not belong to the current start, for example after `stop` has
        // already rejected and cleared it.
        if (pendingStartCall != call) return
        // A declined consent or missing result data rejects the call and clears
        // `pendingStartCall`, so a later `start` is accepted.
        if (result.resultCode != Activity.RESULT_OK || result.data == null) {
            pendingStartCall = null
            call.reject("Доступ к демонстрации экрана не предоставлен")
            return
        }

        // `url` and `token` are read again from the call, with the same check as in `start`,
        // because only the call carries them into this callback.
        val server = call.getString("url")?.takeIf { !it.isBlank() } ?: run {
            pendingStartCall = null
            call.reject("Не удалось получить доступ к демонстрации экрана")
            return
        }
        val token = call.getString("token")?.takeIf { !it.isBlank() } ?: run {
            pendingStartCall = null
            call.reject("Не удалось получить доступ к демонстрации экрана")
            return
        }
        // `labels` is optional, and each field falls back to its own default. A partial object
        // such as one with only `title` still produces a full notification.
        val labels = call.getObject("labels")
        val notification = createNotification(
            title = labels?.getString("title") ?: "Демонстрация экрана",
            text = labels?.getString("text") ?: "Экран телефона виден участникам канала",
            channelTitle = labels?.getString("channelTitle") ?: "Демонстрация экрана",
            channelDescription = labels?.getString("channelDescription") ?: "Управление демонстрацией экрана",
        )
        // LiveKit's factory builds the room's dependencies from the application context, with default
        // options. A non-Application context only logs "Application context was not found, this may
        // cause memory leaks." Building the room goes on either way.
        val room = LiveKit.create(context.applicationContext)
        // Set before the job starts, so a repeated `start` is rejected and `stop` can find the
        // room while it is still connecting.
        screenRoom = room

        // Kept in `startJob`. On success it clears both start fields and resolves the call. On any
        // exception it undoes only the state that still refers to this call and room.
        startJob = pluginScope.launch {
            try {
                // The room connects to `server` with `token` before the screen-share step is
                // attempted.
                room.connect(server, token)
                // Turns on the `SCREEN_SHARE` source with `ScreenCaptureParams` built from the
                // consent intent, the notification id and the notification. `result.data!!` cannot
                // fail, because the null case returned earlier. The answer is a `Boolean`.
                val started = room.localParticipant.setScreenShareEnabled(
                    true,
                    ScreenCaptureParams(
                        result.data!!,
                        SCREEN_CAPTURE_NOTIFICATION_ID,
                        notification,
                    ) {
                        // Launched in `pluginScope` and bound to this particular `room`. A late
                        // callback from a room that was already replaced or stopped is then
                        // dropped by the identity check in `onProjectionStopped`.
                        pluginScope.launch {
                            onProjectionStopped(room)
                        }
                    },
                )
                // A `false` result is turned into an exception, so it takes the same
                // reject-and-teardown path as a failed connect.
                if (!started) error("LiveKit не смог запустить демонстрацию экрана")
                pendingStartCall = null
                startJob = null
                call.resolve()
            } catch (error: Exception) {
                // A cancelled job was stopped by `cancelPendingStart`, which already rejected the
                // call.
                if (error is CancellationException) throw error
                // The identity checks matter because `stop` may already have cleared these fields.
                // Only state that still belongs to this call and room is reset, and `release()` is
                // called only if `stopScreenShare` has not taken the room.
                if (pendingStartCall === call) pendingStartCall = null
                startJob = null
                if (screenRoom === room) {
                    screenRoom = null
                    room.release()
                }
                // Falls back to a default message when the exception message is null.
                call.reject(error.message ?: "Не удалось начать демонстрацию экрана", error)
            }
        }
    }

    /**
     * The channel is created on every start with the fixed id, at low importance and without a
     * badge. If `NotificationManager` is null, channel creation is skipped and the notification is
     * built anyway.
     */
    private fun createNotification(
        title: String,
        text: String,
        channelTitle: String,
        channelDescription: String,
    ): Notification {
        val manager = context.getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(
            NotificationChannel(
                SCREEN_CAPTURE_CHANNEL_ID,
                channelTitle,
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = channelDescription
                setShowBadge(false)
            },
        )

        // `CLEAR_TOP` with `SINGLE_TOP` brings the existing `MainActivity` forward instead of
        // stacking a new copy.
        val launchIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // The notification id doubles as the request code. `FLAG_UPDATE_CURRENT` refreshes a
        // matching `PendingIntent`, and `FLAG_IMMUTABLE` is required on Android 12 and later.
        val contentIntent = PendingIntent.getActivity(
            context,
            SCREEN_CAPTURE_NOTIFICATION_ID,
            launchIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // The notification is ongoing, in the service category, at low priority, and alerts only
        // once. `FOREGROUND_SERVICE_IMMEDIATE` shows it without the usual foreground-service
        // delay.
        return NotificationCompat.Builder(context, SCREEN_CAPTURE_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(contentIntent)
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
            .setPriority(Notification.PRIORITY_LOW)
            .setOnlyAlertOnce(true)
            .build()
    }

    /**
     * Used by `stop` and destroy before `stopScreenShare`. It cancels `startJob` and
     * rejects any call still waiting, leaving both fields null so a new `start` is accepted.
     */
    private fun cancelPendingStart() {
        startJob?.cancel()
        startJob = null
        pendingStartCall?.reject("Запуск демонстрации экрана отменён")
        pendingStartCall = null
    }

    /**
     * Does nothing when there is no room. `screenRoom` is cleared before the suspending call, so
     * `onProjectionStopped` and the start job's catch block see no room and do not call
     * `release()` again.
     */
    private suspend fun stopScreenShare() {
        val room = screenRoom ?: return
        screenRoom = null
        try {
            room.localParticipant.setScreenShareEnabled(
                false,
                null,
            )
        } catch (error: Exception) {
            // Failures while unpublishing are ignored; the room is released below.
        } finally {
            // Runs whether or not turning off `SCREEN_SHARE` threw, so the room always gets
            // `release()` once it has been taken here.
            room.release()
        }
    }

    /**
     * Runs when the capture callback fires, for example when the user ends sharing from the system
     * UI. This is the only path that emits the `stopped` event. `stop()` only resolves its call.
     */
    private fun onProjectionStopped(room: Room) {
        // A room that `stopScreenShare` or a failed start already took, or a room that has been
        // replaced, is left alone.
        if (screenRoom !== room) return
        screenRoom = null
        room.release()
        notifyListeners("stopped", JSObject())
    }

    companion object {
        /**
         * The same id is used both to create the channel and by the notification builder, so the
         * two must stay equal.
         */
        private const val SCREEN_CAPTURE_CHANNEL_ID = "voice_screen_share"
        /**
         * Used as the notification id given to `ScreenCaptureParams` and as the `PendingIntent` request code.
         */
        private const val SCREEN_CAPTURE_NOTIFICATION_ID = 7406
    }
}
