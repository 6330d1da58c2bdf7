/*
 * Records microphone audio on Android to an AAC .m4a file in the app cache and hands it to the
 * JavaScript side through Capacitor. Start, stop, cancel and lifecycle steps are posted to the
 * main-looper handler, so the recorder fields are changed only on that thread. A recording goes
 * from start, through "amplitudeTick" events every 80 ms, to stop, which returns the file path;
 * the bytes are then fetched as Base64 through readFile. After a successful stop the file stays
 * referenced in outputFile and is deleted by the next start, cancel, pause or destroy, so it must
 * be read before any of those.
 */
package ru.veldatia.tomochat

import android.Manifest
import android.content.pm.ApplicationInfo
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import java.io.File

/**
 * Capacitor-плагин записи голосовых на Android.
 *
 * Формат: MPEG_4 + AAC, mono, 24 kHz, 48 kbps.
 */
@CapacitorPlugin(
    name = "NativeVoiceRecorder",
    permissions = [
        Permission(
            alias = "microphone",
            strings = [Manifest.permission.RECORD_AUDIO],
        )
    ]
)
class NativeVoiceRecorderPlugin : Plugin() {

    /**
     * Set when runStartRecording creates the recorder and cleared by stop or release; the meter
     * tick ends by itself once this is null.
     */
    private var mediaRecorder: MediaRecorder? = null
    private var outputFile: File? = null
    private var isRecording = false
    private var recordStartMs: Long = 0L
    private var meterRunnable: Runnable? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    // ── Permissions ───────────────────────────────────────────────────────────

    @PluginMethod
    override fun requestPermissions(call: PluginCall) {
        // When permission is already granted, the call resolves with the current state and no
        // prompt is shown.
        if (micGranted()) {
            call.resolve(permResult())
            return
        }
        // Capacitor finds the callback by this name string, so renaming onMicPermission breaks the
        // permission flow.
        requestPermissionForAlias("microphone", call, "onMicPermission")
    }

    @PermissionCallback
    private fun onMicPermission(call: PluginCall) {
        call.resolve(permResult())
    }

    private fun micGranted() =
        getPermissionState("microphone") == PermissionState.GRANTED

    private fun permResult(): JSObject =
        JSObject().put("microphone", getPermissionState("microphone").toString().lowercase())

    // ── Recording ─────────────────────────────────────────────────────────────

    @PluginMethod
    fun startRecording(call: PluginCall) {
        // The permission check runs on the calling thread, while the recorder work itself is
        // posted to the main thread.
        if (!micGranted()) {
            call.reject("Microphone permission not granted")
            return
        }
        mainHandler.post { runStartRecording(call) }
    }

    private fun runStartRecording(call: PluginCall) {
        if (isRecording) {
            call.reject("Already recording")
            return
        }
        try {
            // Clears any leftover recorder and deletes a file kept from the previous stop, so an
            // unread earlier recording is lost here.
            releaseRecorder(deleteFile = true)

            val dir = context.cacheDir
            val file = File(dir, "voice_${System.currentTimeMillis()}.m4a")
            outputFile = file

            val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(context)
            } else {
                @Suppress("DEPRECATION")
                MediaRecorder()
            }
            // Stored before prepare and start, so a failure there still releases it.
            mediaRecorder = recorder

            // MediaRecorder needs the source and format set before the encoder settings, and
            // prepare before start; a throw from any step lands in the catch below.
            recorder.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioChannels(1)
                setAudioSamplingRate(SAMPLE_RATE)
                setAudioEncodingBitRate(AUDIO_BITRATE)
                setOutputFile(file.absolutePath)
                prepare()
                start()
            }

            isRecording = true
            recordStartMs = SystemClock.elapsedRealtime()
            startMeter()

            logD("startRecording → ${file.name}")
            call.resolve()
        } catch (e: Exception) {
            logE("startRecording failed", e)
            // Releases the partly configured recorder and deletes its file before rejecting.
            releaseRecorder(deleteFile = true)
            call.reject("startRecording failed: ${e.message}")
        }
    }

    @PluginMethod
    fun stopRecording(call: PluginCall) {
        mainHandler.post { stopRecordingInternal(call) }
    }

    private fun stopRecordingInternal(call: PluginCall) {
        // Rejects both when there is no file and when a file remains from a finished recording but
        // isRecording is false.
        val file = outputFile ?: run {
            call.reject("Not recording")
            return
        }
        if (!isRecording) {
            call.reject("Not recording")
            return
        }
        // Measured before the recorder is stopped, so the time stop takes is not counted; a start
        // at 10 000 ms and a stop at 13 250 ms give 3250.
        val durationMs = (SystemClock.elapsedRealtime() - recordStartMs).coerceAtLeast(0L)
        stopMeter()

        val stopped = stopRecorderSafely()
        isRecording = false
        mediaRecorder = null

        // MediaRecorder.stop throws when no data was captured, for example on a stop right after
        // start; that case and a missing or zero-length file are reported as "Recording empty",
        // with the file removed.
        if (!stopped || !file.exists() || file.length() <= 0L) {
            file.delete()
            outputFile = null
            call.reject("Recording empty")
            return
        }

        val result = JSObject()
            .put("filePath", file.absolutePath)
            .put("durationMs", durationMs)
            .put("fileSize", file.length())
            .put("mimeType", "audio/mp4")

        logD("stopRecording → ${file.length()} bytes, ${durationMs}ms")
        call.resolve(result)
    }

    @PluginMethod
    fun cancelRecording(call: PluginCall) {
        mainHandler.post { cancelRecordingAndResolve(call) }
    }

    private fun cancelRecordingAndResolve(call: PluginCall) {
        cancelRecordingInternal()
        call.resolve()
    }

    private fun cancelRecordingInternal() {
        stopMeter()
        releaseRecorder(deleteFile = true)
    }

    @PluginMethod
    fun readFile(call: PluginCall) {
        val path = call.getString("path") ?: run {
            call.reject("path required")
            return
        }
        // The file read and Base64 encoding run on a new thread, off the calling thread; only the
        // path string is used inside it.
        Thread {
            try {
                val file = File(path)
                // Canonical paths resolve ".." and symbolic links before the prefix check, so only
                // files under the cache directory are returned.
                if (!isInsideCacheDir(file)) {
                    call.reject("Invalid path")
                    return@Thread
                }
                if (!file.exists()) {
                    call.reject("File not found")
                    return@Thread
                }
                val b64 = Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
                call.resolve(JSObject().put("base64", b64))
            } catch (e: Exception) {
                logE("readFile failed", e)
                call.reject("readFile failed: ${e.message}")
            }
        }.start()
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    override fun handleOnPause() {
        // Leaving the app discards a recording in progress together with its file.
        if (isRecording) {
            mainHandler.post { cancelRecordingOnPause() }
        }
    }

    override fun handleOnDestroy() {
        mainHandler.post { releaseRecorderOnDestroy() }
    }

    private fun cancelRecordingOnPause() {
        cancelRecordingInternal()
    }

    private fun releaseRecorderOnDestroy() {
        releaseRecorder(deleteFile = true)
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private fun startMeter() {
        stopMeter()
        // Each tick posts itself again after METER_INTERVAL_MS. It ends when the recorder is
        // cleared, when isRecording goes false, or when stopMeter removes it.
        val tick = object : Runnable {
            override fun run() {
                val recorder = mediaRecorder ?: return
                if (!isRecording) return
                // maxAmplitude gives the peak since the previous call and can be 0, so it is
                // raised to 1 to keep the logarithm at 0 or above.
                val amp = recorder.maxAmplitude.coerceAtLeast(1)
                val level = normalizeAmplitude(amp)
                notifyListeners("amplitudeTick", JSObject().put("level", level))
                mainHandler.postDelayed(this, METER_INTERVAL_MS)
            }
        }
        meterRunnable = tick
        mainHandler.post(tick)
    }

    private fun isInsideCacheDir(file: File): Boolean {
        val base = context.cacheDir.canonicalFile
        val target = file.canonicalFile
        // Appending the separator keeps a sibling such as "cache2" from matching and also rejects
        // the cache directory itself.
        return target.path.startsWith(base.path + File.separator)
    }

    private fun stopMeter() {
        meterRunnable?.let(mainHandler::removeCallbacks)
        meterRunnable = null
    }

    /**
     * Maps the 16-bit peak onto 0..1 on a log scale: 1 gives 0, 32767 gives 1, and 181, about the
     * square root of 32767, gives about 0.5.
     */
    private fun normalizeAmplitude(raw: Int): Double {
        val clamped = raw.coerceIn(1, 32767)
        return (Math.log(clamped.toDouble()) / Math.log(32767.0)).coerceIn(0.0, 1.0)
    }

    /** @param deleteFile true — удалить файл записи. */
    private fun releaseRecorder(deleteFile: Boolean) {
        stopMeter()
        // Each call is wrapped because stop throws when the recorder never started or captured
        // nothing, and release must still run afterwards.
        runCatching { mediaRecorder?.stop() }
        runCatching {
            mediaRecorder?.release()
        }
        mediaRecorder = null
        isRecording = false
        if (deleteFile) {
            outputFile?.delete()
        }
        outputFile = null
    }

    /**
     * Returns true only when stop completed. The recorder is released in every case, so it must
     * not be reused afterwards.
     */
    private fun stopRecorderSafely(): Boolean {
        var recordingStopped = false
        val recorder = mediaRecorder ?: return false
        try {
            recorder.stop()
            recordingStopped = true
        } catch (e: RuntimeException) {
            logE("MediaRecorder.stop failed", e)
        } finally {
            runCatching { recorder.release() }
        }
        return recordingStopped
    }

    private fun isDebugBuild(): Boolean =
        (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    private fun logD(message: String) {
        if (isDebugBuild()) Log.d(TAG, message)
    }

    private fun logE(message: String, throwable: Throwable? = null) {
        if (!isDebugBuild()) return
        if (throwable != null) Log.e(TAG, message, throwable) else Log.e(TAG, message)
    }

    companion object {
        private const val TAG = "NativeVoiceRecorder"
        private const val SAMPLE_RATE = 24000
        private const val AUDIO_BITRATE = 48_000
        private const val METER_INTERVAL_MS = 80L
    }
}
