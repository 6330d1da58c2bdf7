/*
 * Plays voice clips for a Capacitor web layer through one reused ExoPlayer, all driven on the
 * main-looper handler. JS sends either base64 audio, which is decoded on a worker thread into a
 * cache file, or a path or URI; both reach startPlayback. From there the player listener and a
 * posted check emit a single "playing" event per clip, which starts the progress timer, the
 * proximity sensor and the media notification. A near proximity reading moves output to the
 * earpiece with voice-call attributes after a short debounce. playbackGeneration makes stale
 * posted checks do nothing, and stop, clip end, error and host pause or destroy tear down audio
 * state.
 */
package ru.veldatia.tomochat

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.pm.ApplicationInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaStyleNotificationHelper

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

import java.io.File
import java.io.FileOutputStream

@CapacitorPlugin(name = "NativeVoice")
class NativeVoicePlugin : Plugin() {

    /**
     * Player, sensor and focus work is posted here, so the ExoPlayer built on the main thread is
     * only touched from that thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Created lazily by ensurePlayer and reused across clips; it is null again only after
     * releasePlayer.
     */
    private var exoPlayer: ExoPlayer? = null
    /**
     * Built once per player by ensureMediaSession and needed by showNotification for the media
     * style; released together with the player.
     */
    private var mediaSession: MediaSession? = null

    /**
     * Kept so stopProgressTimer can remove the one pending progress runnable before a new one is
     * started.
     */
    private var progressRunnable: Runnable? = null

    /**
     * Set by enableProximitySensor and cleared by disableProximitySensor, so it is non-null only
     * while the proximity listener is registered.
     */
    private var sensorManager: SensorManager? = null
    private var proximitySensor: Sensor? = null
    /**
     * Null means nothing has been reported since the sensor was enabled, so the first reading
     * always emits proximityChanged.
     */
    private var lastIsNear: Boolean? = null
    /**
     * The pending debounced route change; each new sensor event cancels the previous one before
     * posting its own.
     */
    private var pendingRouteChange: Runnable? = null

    // Audio focus management
    private var audioFocusRequest: AudioFocusRequest? = null
    /**
     * True after a granted request; requestAudioFocus returns early while it is set, and
     * abandonAudioFocus or a permanent loss clears it.
     */
    private var holdsAudioFocus = false
    /**
     * Set by each startPlayback and read later by emitPlayingIfNeeded, because the notification
     * appears only when playback actually starts.
     */
    private var activeSenderName: String = "Голосовое сообщение"

    /** Bumped on each new play or release; guards stale scheduled callbacks. */
    private var playbackGeneration = 0

    /** Whether `playing` and its UI were already emitted for the current playback. */
    private var playingUiEmitted = false

    /**
     * When the host activity pauses, playback is released and audio state reset, not just paused.
     */
    public override fun handleOnPause() {
        handler.post { runOnPause(this) }
    }

    /**
     * Same teardown as handleOnPause, posted to the main handler.
     */
    public override fun handleOnDestroy() {
        handler.post { runOnDestroy(this) }
    }

    // Notification constants
    private val NOTIF_CHANNEL = "voice_playback"
    /**
     * A fixed id, so every showNotification replaces the same notification and dismissNotification
     * cancels it.
     */
    private val NOTIF_ID = 1001

    /**
     * Added in ensurePlayer and removed in releasePlayer; every callback runs on the main thread,
     * where the player lives.
     */
    private val playerListener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            // Only a switch to playing matters here; when playback stops, the progress runnable
            // stops rescheduling itself.
            if (!isPlaying) return
            // Buffering stops the progress timer without a pause. Playing again restarts it.
            if (playingUiEmitted) startProgressTimer()
            // emitPlayingIfNeeded returns early once the flag is set, so repeated true callbacks
            // emit "playing" only once per clip.
            exoPlayer?.let { emitPlayingIfNeeded(it) }
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            val player = exoPlayer ?: return
            logD("playbackState=$playbackState duration=${player.duration}ms")
            when (playbackState) {
                // READY can arrive before isPlaying turns true or after it; both callbacks call
                // the same gate, so whichever arrives second emits.
                Player.STATE_READY -> emitPlayingIfNeeded(player)
                // On clip end JS gets "stopped" and then "ended". The player itself is kept for
                // the next startPlayback, while cleanupAudio drops focus and routing.
                Player.STATE_ENDED -> {
                    logD("onCompletion")
                    stopProgressTimer()
                    dismissNotification()
                    disableProximitySensor()
                    notifyState("stopped")
                    notifyListeners("ended", JSObject())
                    cleanupAudio()
                }
            }
        }

        // An error sends "error" and cleans up audio state, but leaves the player for reuse and
        // sends no "ended" event.
        override fun onPlayerError(error: PlaybackException) {
            logE("onError: ${error.message} cause=${error.cause?.message}")
            stopProgressTimer()
            dismissNotification()
            notifyState("error")
            cleanupAudio()
        }
    }

    @PluginMethod
    fun debugLog(call: PluginCall) {
        // The message is optional; it is written only in debuggable builds.
        val msg = call.getString("msg")
        logD("JS-DEBUG: ${msg ?: ""}")
        call.resolve()
    }

    @PluginMethod
    fun play(call: PluginCall) {
        // Without base64 the call is rejected at once and nothing is started.
        val base64 = call.getString("base64") ?: run {
            call.reject("base64 required")
            return
        }
        // Defaults apply when a field is absent: audio/webm, rate 1.0 and the default sender
        // label.
        val mimeType = call.getString("mimeType") ?: "audio/webm"
        val rate = call.getFloat("rate", 1.0f) ?: 1.0f
        val senderName = call.getString("senderName") ?: "Голосовое сообщение"
        // Decoding and the file write happen off the main thread; the call is passed on and
        // settled later, not resolved here.
        Thread(NativeVoiceTask(this, base64, mimeType, rate, senderName, call)).start()
    }

    /** Plays a file path or URI directly, without a base64 round-trip. */
    @PluginMethod
    fun playFile(call: PluginCall) {
        val filePath = call.getString("filePath") ?: run {
            call.reject("filePath required")
            return
        }
        val mimeType = call.getString("mimeType") ?: "audio/webm"
        val rate = call.getFloat("rate", 1.0f) ?: 1.0f
        val senderName = call.getString("senderName") ?: "Голосовое сообщение"
        // A path needs no decoding, so the task is posted straight to the main handler.
        handler.post(NativeVoiceTask(this, filePath, mimeType, call, rate, senderName))
    }

    /**
     * Runs on the main thread. It resets the previous clip's UI, takes focus and the loudspeaker
     * route, loads the item into the shared player and schedules a start check.
     */
    private fun startPlayback(uri: Uri, mimeType: String, rate: Float, senderName: String) {
        val isLocal = isLocalPlaybackUri(uri)
        activeSenderName = senderName
        // Invalidates posted checks from earlier clips: clip A has generation 3, clip B raises it
        // to 4, and A's pending check sees 3 != 4 and returns.
        val generation = ++playbackGeneration
        // Cleared before loading so the new clip emits its own "playing", timer, sensor and
        // notification.
        playingUiEmitted = false
        stopProgressTimer()
        dismissNotification()
        disableProximitySensor()

        // The result is not checked; playback starts even if focus is denied.
        requestAudioFocus()

        val am = context.getSystemService(android.content.Context.AUDIO_SERVICE) as AudioManager
        // Normal mode with the loudspeaker is the starting route; a later near reading may switch
        // to the earpiece.
        am.mode = AudioManager.MODE_NORMAL
        setSpeakerphoneOn(am, true)

        val mediaItem = buildMediaItem(uri, mimeType, senderName)
        val player = ensurePlayer()
        // A reused player may still carry the voice-call attributes of an earlier proximity "near".
        player.setAudioAttributes(mediaAttrs(), false)
        player.setPlaybackSpeed(rate)
        // An ended player is stopped and emptied before the new item is set.
        if (player.playbackState == Player.STATE_ENDED) {
            player.stop()
            player.clearMediaItems()
        }
        player.setMediaItem(mediaItem)
        player.prepare()
        // Playback begins once preparation is done; its actual start is reported through the
        // listener or the scheduled check.
        player.playWhenReady = true

        // Only non-local URIs report "loading"; local files go straight to "playing" once ready.
        if (!isLocal) {
            notifyState("loading")
        }
        // Catches a player that is already READY with playWhenReady set but not playing, and calls
        // play on it.
        scheduleEnsurePlaying(player, generation)

        logD("startPlayback gen=$generation local=$isLocal uri=$uri state=${player.playbackState}")
    }

    /**
     * The one gate for the "playing" UI. It needs READY and isPlaying, and it sets the flag before
     * its side effects so nested calls return early.
     */
    private fun emitPlayingIfNeeded(player: ExoPlayer) {
        if (playingUiEmitted) return
        if (player.playbackState != Player.STATE_READY || !player.isPlaying) return
        playingUiEmitted = true
        notifyState("playing")
        startProgressTimer()
        enableProximitySensor()
        showNotification(activeSenderName)
    }

    /**
     * A one-off progress event. It is skipped while the duration is unknown (zero or negative),
     * whereas the timer clamps such a duration to 0.
     */
    private fun emitProgressSnapshot(player: ExoPlayer) {
        val durationMs = player.duration
        if (durationMs <= 0L) return
        notifyListeners("progress", JSObject().apply {
            put("positionMs", player.currentPosition.toInt())
            // Milliseconds are narrowed to Int, which holds values up to 2,147,483,647 ms.
            put("durationMs", durationMs.toInt())
        })
    }

    /**
     * Resolves before the posted work runs; JS learns the result from the "paused" stateChanged
     * event.
     */
    @PluginMethod
    fun pause(call: PluginCall) {
        handler.post { runPause(this) }
        call.resolve()
    }

    @PluginMethod
    fun resume(call: PluginCall) {
        handler.post { runResume(this) }
        call.resolve()
    }

    @PluginMethod
    fun stop(call: PluginCall) {
        handler.post { runStop(this) }
        call.resolve()
    }

    @PluginMethod
    fun seek(call: PluginCall) {
        // readPositionMs accepts a double, int or long field; a missing field rejects the call.
        val positionMs = readPositionMs(call) ?: run {
            call.reject("positionMs required")
            return
        }
        val playAfterSeek = call.getBoolean("playAfter", false) ?: false
        handler.post {
            val player = exoPlayer ?: return@post
            // Negative targets are clamped, for example -500 becomes 0.
            player.seekTo(positionMs.coerceAtLeast(0L))
            // With playAfter, the flag is reset so "playing" is emitted again, and an ended player
            // is prepared before play.
            if (playAfterSeek) {
                player.playWhenReady = true
                playingUiEmitted = false
                if (player.playbackState == Player.STATE_ENDED) {
                    player.prepare()
                }
                player.play()
                startProgressTimer()
                emitPlayingIfNeeded(player)
                // Uses the current generation, so a new clip started before the check runs cancels
                // it.
                scheduleEnsurePlaying(player, playbackGeneration)
            }
            // Reports the new position right away, even when playback stays paused.
            emitProgressSnapshot(player)
        }
        call.resolve()
    }

    @PluginMethod
    fun setRate(call: PluginCall) {
        // There is no default rate. It applies only to the current player; the next startPlayback
        // sets its own rate.
        val rate = call.getFloat("rate") ?: run {
            call.reject("rate required")
            return
        }
        handler.post { exoPlayer?.setPlaybackSpeed(rate) }
        call.resolve()
    }

    /**
     * Registered only between enableProximitySensor and disableProximitySensor; its events arrive
     * through the main thread's looper.
     */
    private val proximityListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            val am = audioManager ?: return
            // With wired or Bluetooth output connected, readings are ignored and the route is left
            // unchanged.
            if (hasWiredHeadset(am) || hasBluetoothAudio(am)) return

            // Near means the reading is below the sensor's maximum range; for example, with a
            // maximum of 5, a reading of 0 is near and a reading of 5 is far.
            val maxRange = proximitySensor?.maximumRange ?: 5f
            val isNear = event.values[0] < maxRange

            // Only changes are sent to JS, but the route is re-applied on every event.
            if (isNear != lastIsNear) {
                lastIsNear = isNear
                notifyListeners("proximityChanged", JSObject().apply {
                    put("isNear", isNear)
                })
            }

            // A 50 ms debounce: a near at t=0 followed by a far at t=30 cancels the first, and
            // only far is applied, at t=80.
            pendingRouteChange?.let { handler.removeCallbacks(it) }
            pendingRouteChange = Runnable {
                runApplyRouteDeferred(this@NativeVoicePlugin, isNear)
            }
            handler.postDelayed(pendingRouteChange!!, 50)
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    /**
     * Near switches mode before picking the earpiece and voice attributes; far restores media
     * attributes and the speaker before normal mode. Returns when the sensor is off.
     */
    internal fun applyRoute(isNear: Boolean) {
        val am = audioManager ?: return
        if (isNear) {
            am.mode = AudioManager.MODE_IN_COMMUNICATION
            setSpeakerphoneOn(am, false)
            exoPlayer?.setAudioAttributes(voiceAttrs(), false)
        } else {
            exoPlayer?.setAudioAttributes(mediaAttrs(), false)
            setSpeakerphoneOn(am, true)
            am.mode = AudioManager.MODE_NORMAL
        }
    }

    /**
     * Skipped with headphones or Bluetooth output, or when there is no proximity sensor. In those
     * cases audioManager stays null, so applyRoute does nothing.
     */
    private fun enableProximitySensor() {
        val ctx = context
        val am = ctx.getSystemService(android.content.Context.AUDIO_SERVICE) as AudioManager
        if (hasWiredHeadset(am) || hasBluetoothAudio(am)) return

        val sm = ctx.getSystemService(android.content.Context.SENSOR_SERVICE) as SensorManager
        val sensor = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY) ?: return
        audioManager = am
        sensorManager = sm
        proximitySensor = sensor
        sm.registerListener(proximityListener, sensor, SensorManager.SENSOR_DELAY_NORMAL)
    }

    /**
     * Cancels the pending route change. If the last state was near it tells JS "not near", but it
     * does not restore the route itself.
     */
    private fun disableProximitySensor() {
        pendingRouteChange?.let { handler.removeCallbacks(it) }
        pendingRouteChange = null
        sensorManager?.unregisterListener(proximityListener)
        sensorManager = null
        proximitySensor = null
        if (lastIsNear == true) {
            notifyListeners("proximityChanged", JSObject().apply {
                put("isNear", false)
            })
        }
        audioManager = null
        lastIsNear = null
    }

    /**
     * Non-null only while the proximity listener is active; route changes that arrive after
     * disabling therefore return early.
     */
    private var audioManager: AudioManager? = null

    /**
     * Media3 attributes for loudspeaker playback; voiceAttrs is the earpiece counterpart used by
     * applyRoute.
     */
    private fun mediaAttrs(): AudioAttributes = AudioAttributes.Builder()
        .setUsage(C.USAGE_MEDIA)
        .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
        .build()

    private fun voiceAttrs(): AudioAttributes = AudioAttributes.Builder()
        .setUsage(C.USAGE_VOICE_COMMUNICATION)
        .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
        .build()

    /**
     * All states go out as one event name with a state string: loading, playing, paused, stopped
     * or error.
     */
    private fun notifyState(state: String) {
        notifyListeners("stateChanged", JSObject().apply { put("state", state) })
    }

    /**
     * Tries double first, so 1234.7 becomes 1234 through truncation, then int, then long.
     */
    private fun readPositionMs(call: PluginCall): Long? = when {
        call.getDouble("positionMs") != null -> call.getDouble("positionMs")!!.toLong()
        call.getInt("positionMs") != null -> call.getInt("positionMs")!!.toLong()
        call.getLong("positionMs") != null -> call.getLong("positionMs")
        else -> null
    }

    /**
     * Posted to run after the current work; it does nothing if another play or a release has
     * bumped the generation meanwhile.
     */
    private fun scheduleEnsurePlaying(player: ExoPlayer, generation: Int) {
        handler.post {
            if (generation != playbackGeneration) return@post
            if (player.playbackState == Player.STATE_READY && player.playWhenReady && !player.isPlaying) {
                player.play()
            }
            emitPlayingIfNeeded(player)
        }
    }

    private fun isLocalPlaybackUri(uri: Uri): Boolean =
        uri.scheme == "file" || uri.scheme == "content" || uri.scheme == null && uri.path?.startsWith("/") == true

    /** Maps Capacitor file URLs, content/file URIs, remote URLs and plain paths to a playable Uri. */
    private fun resolvePlaybackUri(path: String): Uri {
        val capacitorPrefix = "/_capacitor_file_"
        if (path.contains(capacitorPrefix)) {
            val filePath = Uri.decode(path.substring(path.indexOf(capacitorPrefix) + capacitorPrefix.length))
            val file = File(filePath)
            if (file.exists()) {
                return Uri.fromFile(file)
            }
        }
        if (path.startsWith("content://")) {
            return Uri.parse(path)
        }
        if (path.startsWith("file://")) {
            return Uri.parse(path)
        }
        // A plain path becomes a file URI if the file exists and is otherwise parsed as given.
        if (!path.startsWith("http://") && !path.startsWith("https://")) {
            val file = File(path)
            return if (file.exists()) Uri.fromFile(file) else Uri.parse(path)
        }
        return Uri.parse(path)
    }

    /**
     * The title is the fixed label and the artist is the sender, which the media session exposes.
     */
    private fun buildMediaItem(uri: Uri, mimeType: String, senderName: String): MediaItem {
        return MediaItem.Builder()
            .setUri(uri)
            .setMimeType(mimeType)
            .setMediaMetadata(
                androidx.media3.common.MediaMetadata.Builder()
                    .setTitle("Голосовое сообщение")
                    .setArtist(senderName)
                    .build()
            )
            .build()
    }

    /**
     * One session per player; tapping the session opens the app's launch activity when the package
     * has one.
     */
    private fun ensureMediaSession(player: ExoPlayer) {
        if (mediaSession != null) return
        val ctx = context
        val intent = ctx.packageManager?.getLaunchIntentForPackage(ctx.packageName)
        val pendingIntent = intent?.let {
            android.app.PendingIntent.getActivity(
                ctx, 0, it,
                android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE,
            )
        }
        mediaSession = MediaSession.Builder(ctx, player).apply {
            pendingIntent?.let { setSessionActivity(it) }
        }.build()
    }

    /**
     * Built with media attributes and handleAudioFocus off, because focus is managed by
     * requestAudioFocus and abandonAudioFocus.
     */
    private fun ensurePlayer(): ExoPlayer {
        exoPlayer?.let { return it }
        val player = ExoPlayer.Builder(context)
            .setAudioAttributes(mediaAttrs(), false)
            .build()
        player.addListener(playerListener)
        exoPlayer = player
        ensureMediaSession(player)
        logD("ensurePlayer: created warm player")
        return player
    }

    /**
     * Bumping the generation voids pending start checks. Routing, focus and the notification are
     * left to the caller's cleanupAudio.
     */
    private fun releasePlayer() {
        stopProgressTimer()
        playbackGeneration++
        playingUiEmitted = false
        mediaSession?.release()
        mediaSession = null
        exoPlayer?.removeListener(playerListener)
        exoPlayer?.release()
        exoPlayer = null
    }

    /**
     * Reports every 100 ms. The runnable stops rescheduling itself the first time the player is
     * not playing, so a pause or end stops it without an explicit stop. The player listener starts
     * it again when a started clip plays on after buffering. An unknown duration is clamped to 0.
     */
    private fun startProgressTimer() {
        // Stopping first keeps at most one runnable scheduled; the first report is posted
        // immediately.
        stopProgressTimer()
        progressRunnable = object : Runnable {
            override fun run() {
                val player = exoPlayer ?: return
                if (!player.isPlaying) return
                notifyListeners("progress", JSObject().apply {
                    put("positionMs", player.currentPosition.toInt())
                    put("durationMs", player.duration.coerceAtLeast(0).toInt())
                })
                handler.postDelayed(this, 100)
            }
        }
        handler.post(progressRunnable!!)
    }

    private fun stopProgressTimer() {
        progressRunnable?.let { handler.removeCallbacks(it) }
        progressRunnable = null
    }

    // ──────────────────────────────────────────────────────────────────────────
    //  Audio Focus
    // ──────────────────────────────────────────────────────────────────────────

    private fun platformMediaAttrs(): android.media.AudioAttributes =
        android.media.AudioAttributes.Builder()
            .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()

    /**
     * Only a permanent loss is handled; transient losses and ducking fall into the empty branch.
     */
    private fun requestAudioFocus(): Boolean {
        // Focus is requested once and kept until abandonAudioFocus or a permanent loss. The same
        // request object is reused.
        if (holdsAudioFocus) return true
        val am = context.getSystemService(android.content.Context.AUDIO_SERVICE) as AudioManager
        if (audioFocusRequest == null) {
            audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(platformMediaAttrs())
                .setOnAudioFocusChangeListener { focusChange ->
                    when (focusChange) {
                        AudioManager.AUDIOFOCUS_LOSS -> handler.post { runPauseOnFocusLoss(this) }
                        else -> {}
                    }
                }
                .build()
        }
        // Any result other than granted, including a delayed grant, leaves the flag false, so the
        // next call asks again.
        val result = am.requestAudioFocus(audioFocusRequest!!)
        holdsAudioFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        return holdsAudioFocus
    }

    /**
     * Does nothing unless focus is held, so repeated cleanups abandon only once.
     */
    private fun abandonAudioFocus() {
        if (!holdsAudioFocus) return
        val am = context.getSystemService(android.content.Context.AUDIO_SERVICE) as AudioManager
        audioFocusRequest?.let { am.abandonAudioFocusRequest(it) }
        holdsAudioFocus = false
    }

    // ──────────────────────────────────────────────────────────────────────────
    //  Audio routing cleanup
    // ──────────────────────────────────────────────────────────────────────────

    private fun cleanupAudio() {
        dismissNotification()
        disableProximitySensor()
        abandonAudioFocus()
        val am = context.getSystemService(android.content.Context.AUDIO_SERVICE) as AudioManager
        clearCommunicationDevice(am)
        am.mode = AudioManager.MODE_NORMAL
    }

    /** Android 12+ clears the communication device; older versions turn the speakerphone off. */
    private fun clearCommunicationDevice(am: AudioManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            am.clearCommunicationDevice()
            logD("clearCommunicationDevice")
        } else {
            @Suppress("DEPRECATION")
            am.isSpeakerphoneOn = false
            logD("clearCommunicationDevice legacy")
        }
    }

    /**
     * On Android 12+ it picks the built-in speaker or earpiece as the communication device,
     * leaving the route unchanged if that device is missing; older versions toggle speakerphone.
     */
    private fun setSpeakerphoneOn(am: AudioManager, on: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val type = if (on) AudioDeviceInfo.TYPE_BUILTIN_SPEAKER else AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
            val device = findAudioDevice(am, type) ?: return
            val ok = am.setCommunicationDevice(device)
            logD("setSpeakerphoneOn on=$on device=${device.type} ok=$ok")
        } else {
            @Suppress("DEPRECATION")
            am.isSpeakerphoneOn = on
            logD("setSpeakerphoneOn legacy on=$on")
        }
    }

    /**
     * Returns the first output of the type, or null.
     */
    private fun findAudioDevice(am: AudioManager, type: Int): AudioDeviceInfo? {
        return am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).firstOrNull { it.type == type }
    }

    /**
     * Either wired output type disables proximity routing.
     */
    private fun hasWiredHeadset(am: AudioManager): Boolean {
        return am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any {
            it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
                it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET
        }
    }

    /**
     * A2DP or SCO output likewise disables proximity routing.
     */
    private fun hasBluetoothAudio(am: AudioManager): Boolean {
        return am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any {
            it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
        }
    }

    // ──────────────────────────────────────────────────────────────────────────
    //  OS media notification via MediaSession
    // ──────────────────────────────────────────────────────────────────────────

    private fun showNotification(senderName: String) {
        val ctx = context
        val nm = ctx.getSystemService(android.content.Context.NOTIFICATION_SERVICE) as NotificationManager

        val channel = NotificationChannel(
            NOTIF_CHANNEL,
            "Голосовые сообщения",
            NotificationManager.IMPORTANCE_LOW,
        ).apply { setShowBadge(false) }
        nm.createNotificationChannel(channel)

        val session = mediaSession ?: return
        val intent = ctx.packageManager?.getLaunchIntentForPackage(ctx.packageName)
        val pendingIntent = intent?.let {
            android.app.PendingIntent.getActivity(
                ctx, 0, it,
                android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE,
            )
        }

        val builder = NotificationCompat.Builder(ctx, NOTIF_CHANNEL)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle("Голосовое сообщение")
            .setContentText(senderName)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setStyle(
                MediaStyleNotificationHelper.MediaStyle(session),
            )

        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent)
        }

        // Reusing NOTIF_ID replaces any earlier notification instead of stacking a new one.
        nm.notify(NOTIF_ID, builder.build())
    }

    /**
     * Cancelling when nothing is shown has no effect, so every teardown path calls this.
     */
    private fun dismissNotification() {
        val nm = context.getSystemService(android.content.Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.cancel(NOTIF_ID)
    }

    /**
     * Static helpers: logging limited to debuggable builds, and main-thread bodies for posted work
     * and tasks.
     */
    companion object {
        private const val TAG = "NativeVoice"

        /**
         * Checked on every log call from the app's FLAG_DEBUGGABLE bit.
         */
        private fun NativeVoicePlugin.isDebugBuild(): Boolean =
            (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

        private fun NativeVoicePlugin.logD(msg: String) {
            if (isDebugBuild()) {
                Log.d(TAG, msg)
            }
        }

        private fun NativeVoicePlugin.logE(msg: String, tr: Throwable? = null) {
            if (!isDebugBuild()) {
                return
            }
            if (tr != null) {
                Log.e(TAG, msg, tr)
            } else {
                Log.e(TAG, msg)
            }
        }

        @JvmStatic
        fun runPlayFile(plugin: NativeVoicePlugin, filePath: String, mimeType: String, rate: Float, senderName: String, call: PluginCall) {
            try {
                val uri = plugin.resolvePlaybackUri(filePath)
                plugin.startPlayback(uri, mimeType, rate, senderName)
                call.resolve()
            } catch (e: Exception) {
                plugin.logE("playFile failed: ${e.message}", e)
                plugin.notifyState("error")
                call.reject("playFile failed: ${e.message}")
            }
        }

        @JvmStatic
        fun runPlay(plugin: NativeVoicePlugin, base64: String, mimeType: String, rate: Float, senderName: String, call: PluginCall) {
            try {
                plugin.logD("play: base64 length=${base64.length} mimeType=$mimeType")
                val bytes = Base64.decode(base64, Base64.DEFAULT)
                val ext = when {
                    mimeType.contains("webm") -> "webm"
                    mimeType.contains("ogg") -> "ogg"
                    mimeType.contains("mp4") -> "mp4"
                    else -> "m4a"
                }
                val file = File(plugin.context.cacheDir, "voice_current.$ext")
                FileOutputStream(file).use { it.write(bytes) }
                plugin.logD("play: wrote ${file.length()} bytes")
                // Playback itself is handed back to the main handler once the file is written.
                plugin.handler.post(NativeVoiceTask(file, plugin, mimeType, rate, senderName, call))
            } catch (e: Exception) {
                plugin.logE("file write failed: ${e.message}", e)
                plugin.notifyState("error")
                call.reject("play failed: ${e.message}")
            }
        }

        @JvmStatic
        fun runPlayFromFile(file: File, plugin: NativeVoicePlugin, mimeType: String, rate: Float, senderName: String, call: PluginCall) {
            try {
                val uri = Uri.fromFile(file)
                plugin.startPlayback(uri, mimeType, rate, senderName)
                call.resolve()
            } catch (e: Exception) {
                plugin.logE("ExoPlayer init failed: ${e.message}", e)
                plugin.notifyState("error")
                call.reject("play failed: ${e.message}")
            }
        }

        @JvmStatic
        private fun runPause(plugin: NativeVoicePlugin) {
            plugin.exoPlayer?.pause()
            plugin.stopProgressTimer()
            plugin.notifyState("paused")
        }

        @JvmStatic
        private fun runResume(plugin: NativeVoicePlugin) {
            plugin.playingUiEmitted = false
            plugin.requestAudioFocus()
            plugin.exoPlayer?.play()
            plugin.exoPlayer?.let { plugin.emitPlayingIfNeeded(it) }
        }

        @JvmStatic
        private fun runStop(plugin: NativeVoicePlugin) {
            plugin.releasePlayer()
            plugin.cleanupAudio()
            plugin.notifyState("stopped")
        }

        @JvmStatic
        private fun runApplyRouteDeferred(plugin: NativeVoicePlugin, isNear: Boolean) {
            plugin.applyRoute(isNear)
        }

        @JvmStatic
        private fun runPauseOnFocusLoss(plugin: NativeVoicePlugin) {
            // A permanent loss takes the focus away, so resume and the next clip ask for it again.
            plugin.holdsAudioFocus = false
            // Same steps as runPause after focus is marked lost.
            plugin.exoPlayer?.pause()
            plugin.stopProgressTimer()
            plugin.notifyState("paused")
        }

        @JvmStatic
        private fun runOnPause(plugin: NativeVoicePlugin) {
            plugin.releasePlayer()
            plugin.cleanupAudio()
        }

        @JvmStatic
        private fun runOnDestroy(plugin: NativeVoicePlugin) {
            plugin.releasePlayer()
            plugin.cleanupAudio()
        }

    }
}
