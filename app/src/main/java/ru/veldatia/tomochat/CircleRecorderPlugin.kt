/*
 * Records round video messages for the JS layer. startPreview mounts a circular TextureView over
 * the web view, opens a Camera2 camera and starts a preview-only capture session. startRecording
 * prepares a MediaRecorder and replaces that session with one that feeds both the preview Surface
 * and the recorder Surface. stopRecording and discardRecording stop the recorder and go back to
 * preview only. Camera2 device and session callbacks run on the single cameraExecutor thread, and
 * most other state changes are posted to the main thread. Progress and failures reach JS as
 * timerTick, recordingStarted, maxDurationReached and error events.
 */
package ru.veldatia.tomochat

import android.Manifest
import android.content.Context
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Outline
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import android.util.Size
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.WindowManager
import android.widget.FrameLayout

import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback

import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlin.math.max
import kotlin.math.min

/**
 * CircleRecorderPlugin
 *
 * Camera2 + MediaRecorder запись круглых видео.
 *
 * Плагин управляет камерой сам через android.hardware.camera2:
 *   1. Выбирает video size где min(w,h) >= 480, ближайший к квадрату
 *   2. TextureView с scale-transform и круглой обрезкой по outline
 *   3. MediaRecorder пишет mp4 с полным кадром
 *   4. Ограничение длительности записи — MAX_DURATION_MS
 */
@CapacitorPlugin(
    name = "CircleRecorder",
    permissions = [
        Permission(alias = "camera",     strings = [Manifest.permission.CAMERA]),
        Permission(alias = "microphone", strings = [Manifest.permission.RECORD_AUDIO])
    ]
)
/**
 * Keeps at most one open camera, one capture session and one MediaRecorder at a time. Each new
 * session or recorder overwrites the field that held the previous one.
 */
class CircleRecorderPlugin : Plugin() {

    companion object {
        private const val TAG = "CircleRecorder"
        /**
         * 62 seconds. It is passed to setMaxDuration, and stopRecording also uses it to cap the
         * reported duration.
         */
        private const val MAX_DURATION_MS = 62_000
        /**
         * H.264 bits per second. A full 62 s clip is about 1_500_000 × 62 / 8 ≈ 11.6 MB of video,
         * plus about 0.5 MB of audio at AUDIO_BITRATE.
         */
        private const val VIDEO_BITRATE    = 1_500_000
        private const val AUDIO_BITRATE    = 64_000
        private const val AUDIO_SAMPLE_RATE = 44_100
        /**
         * Used both as the recorder frame rate and as the fixed auto-exposure target range [30,
         * 30] in buildRepeatingRequest.
         */
        private const val VIDEO_FPS        = 30

        /** Файлы старше этого — остаток прошлых сеансов */
        private const val STALE_FILE_AGE_MS = 60 * 60 * 1000L  // 1 час
    }

    // ── Camera2 state ──────────────────────────────────────────────────────────
    private var cameraManager: CameraManager? = null

    /**
     * Set in onOpened on the executor thread. It is cleared by onDisconnected, onError,
     * switchCamera and releaseAll.
     */
    private var cameraDevice: CameraDevice? = null
    /**
     * Holds only the most recently configured session. Preview, record and zoom requests all go to
     * it.
     */
    private var captureSession: CameraCaptureSession? = null

    /** MediaRecorder — активен только во время записи */
    private var mediaRecorder: MediaRecorder? = null
    /**
     * Gets a new timestamped file in each prepareMediaRecorder and keeps it after the stop, so
     * stopRecording can report its path and size. discardRecording leaves the file in cacheDir,
     * where cleanupStaleFiles removes it once it is older than an hour.
     */
    private var outputFile: File? = null

    /**
     * videoW and videoH are overwritten by selectVideoSize on every openCamera. They set the
     * recorder size, the SurfaceTexture buffer size and the preview scale factor.
     */
    private var videoW = 640
    private var videoH = 480
    /**
     * Read again by prepareMediaRecorder, applyZoom and supportsVideoStabilization to fetch this
     * camera's characteristics.
     */
    private var currentCameraId = ""
    /**
     * switchCamera toggles between "user" and "environment". findCameraId treats any value other
     * than "user" as the back lens.
     */
    private var facingMode = "user"

    /** layout-размер TextureView в физических пикселях (для transform) */
    private var viewSizePx = 0

    // ── TextureView / «превью» ──────────────────────────────────────────────────
    private var previewContainer: FrameLayout? = null
    /**
     * Also serves as the "a preview is mounted" check: withPreviewSurface, startPreviewCapture and
     * applyPreviewTransform all return early while it is null.
     */
    private var textureView: TextureView? = null

    /** Surface от TextureView — используется и для предпросмотра, и для записи */
    private var previewSurface: Surface? = null

    // ── Single-thread executor для Camera2 callbacks ───────────────────────────
    private val cameraExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Posting here serializes plugin calls with view work and with the continuations that the
     * camera callbacks hand back.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // ── Recording state ────────────────────────────────────────────────────────
    private var isRecording    = false
    /**
     * Becomes true only after the camera opens and the preview session is requested.
     * startRecording checks it, and releaseAll clears it.
     */
    private var isPreviewing   = false
    /**
     * Uses elapsedRealtime, so wall-clock changes during a recording do not skew the durations or
     * the timer ticks.
     */
    private var recordStartMs  = 0L
    /**
     * Holds the pending tick, so stopTimer can remove exactly that callback.
     */
    private var timerRunnable: Runnable? = null

    // ── Permissions ────────────────────────────────────────────────────────────

    private fun camOk()  = getPermissionState("camera")     == PermissionState.GRANTED
    /**
     * Both checks must pass before startPreview goes ahead, even though the preview itself uses
     * only the camera.
     */
    private fun micOk()  = getPermissionState("microphone") == PermissionState.GRANTED
    /**
     * Returns each alias's current state as a lowercase string. This is the object that
     * requestPermissions and onPerms resolve with.
     */
    private fun permResult() = JSObject()
        .put("camera",     getPermissionState("camera").toString().lowercase())
        .put("microphone", getPermissionState("microphone").toString().lowercase())

    /**
     * Resolves at once when both permissions are already granted. Otherwise it asks for both, and
     * onPerms answers the call.
     */
    @PluginMethod
    override fun requestPermissions(call: PluginCall) {
        if (camOk() && micOk()) { call.resolve(permResult()); return }
        requestPermissionForAliases(arrayOf("camera", "microphone"), call, "onPerms")
    }

    /**
     * Resolves whatever the outcome, so a denial reaches JS as data in the result rather than as a
     * rejection.
     */
    @PermissionCallback
    private fun onPerms(call: PluginCall) {
        call.resolve(permResult())
    }

    // ── startPreview ───────────────────────────────────────────────────────────

    @PluginMethod
    fun startPreview(call: PluginCall) {
        // If a permission is missing, it asks for both and comes back through
        // startPreviewAfterPerms with the same call.
        if (!camOk() || !micOk()) {
            requestPermissionForAliases(arrayOf("camera", "microphone"), call, "startPreviewAfterPerms")
            return
        }
        // x, y and size are dp values from JS, converted to pixels with the display density. The
        // defaults are (0, 0) and 252 dp.
        val x      = call.getInt("x", 0)!!
        val y      = call.getInt("y", 0)!!
        val size   = call.getInt("size", 252)!!
        val facing = call.getString("facing", "user")!!
        // Stored before opening, so a later switchCamera toggles from the facing actually
        // requested.
        facingMode = facing
        // Очищаем файлы оставшиеся с прошлых сеансов (в фоне, без блокировки UI)
        cameraExecutor.execute { cleanupStaleFiles() }
        // Posted to the main thread because adding and removing views must happen there.
        mainHandler.post {
            // A preview still up from an earlier startPreview is released first, so its view and
            // camera are not left behind.
            releaseAll()
            // The view is mounted before the camera opens, so startPreviewCapture finds a
            // TextureView. Its SurfaceTexture may not exist yet, and withPreviewSurface waits for
            // it.
            mountTextureView(x, y, size)
            // The failure lambda may run on the camera thread (onDisconnected, onError) or on the
            // main thread (CameraAccessException). In either case it rejects this call.
            openCamera(facing, { call.reject(it) }) {
                startPreviewCapture()
                isPreviewing = true
                call.resolve()
            }
        }
    }

    @PermissionCallback
    private fun startPreviewAfterPerms(call: PluginCall) {
        // Rejects if either permission was refused. Otherwise it re-enters startPreview, whose
        // permission check now passes.
        if (!camOk() || !micOk()) { call.reject("Permissions denied"); return }
        startPreview(call)
    }

    // ── startRecording ─────────────────────────────────────────────────────────

    @PluginMethod
    fun startRecording(call: PluginCall) {
        // isPreviewing is read on the caller's thread, before any work is posted.
        if (!isPreviewing) { call.reject("Call startPreview first"); return }
        mainHandler.post {
            try {
                // The recorder must be prepared first, because its surface is one of the outputs
                // of the record session.
                prepareMediaRecorder()
                // This only requests the session. mr.start() runs later in createRecordSession's
                // callback, so this call resolves before frames are recorded, and the
                // recordingStarted event marks the real start.
                startRecordCapture()
                isRecording   = true
                // The start time is taken when the session is requested, slightly before
                // mr.start() runs.
                recordStartMs = SystemClock.elapsedRealtime()
                startTimer()
                // The screen stays on for the whole recording and is released by
                // stopRecordInternal.
                setKeepScreenOn(true)
                call.resolve()
            } catch (e: Exception) {
                Log.e(TAG, "startRecording: ${e.message}", e)
                call.reject("startRecording failed: ${e.message}")
            }
        }
    }

    // ── stopRecording ──────────────────────────────────────────────────────────

    @PluginMethod
    fun stopRecording(call: PluginCall) {
        mainHandler.post {
            // Taken into a local, so the result refers to the file that was being written.
            val file = outputFile
            if (!isRecording || file == null) { call.reject("Not recording"); return@post }
            // At most MAX_DURATION_MS, where the recorder stops on its own.
            val dur = minOf(SystemClock.elapsedRealtime() - recordStartMs, MAX_DURATION_MS.toLong())
            stopTimer()
            // Stops repeating requests and the recorder. The preview session started next replaces
            // the record session.
            stopRecordInternal()

            // Возвращаем превью
            startPreviewCapture()

            // fileSize is read after stop(), so it is the size of the finalized mp4.
            call.resolve(
                JSObject()
                    .put("filePath",   file.absolutePath)
                    .put("durationMs", dur)
                    .put("fileSize",   file.length())
            )
        }
    }

    // ── discardRecording ───────────────────────────────────────────────────────

    @PluginMethod
    fun discardRecording(call: PluginCall) {
        // Does the same teardown as stopRecording but returns no file data. When nothing is
        // recording, stopRecordInternal returns early and a fresh preview session is still
        // created.
        mainHandler.post {
            stopTimer()
            stopRecordInternal()
            startPreviewCapture()
            call.resolve()
        }
    }

    // ── stopPreview ────────────────────────────────────────────────────────────

    @PluginMethod
    fun stopPreview(call: PluginCall) {
        // Everything, including an active recording, is torn down before the call resolves. The
        // view itself is removed in a later main-thread post.
        mainHandler.post { releaseAll(); call.resolve() }
    }

    // ── setZoom ────────────────────────────────────────────────────────────────

    @PluginMethod
    fun setZoom(call: PluginCall) {
        // Runs applyZoom on the calling thread rather than through mainHandler. The call resolves
        // even when the zoom is not applied.
        val zoom = call.getFloat("zoom", 1f)!!
        applyZoom(zoom)
        call.resolve()
    }

    // ── updatePreviewPosition ──────────────────────────────────────────────────

    @PluginMethod
    fun updatePreviewPosition(call: PluginCall) {
        val x    = call.getInt("x", 0)!!
        val y    = call.getInt("y", 0)!!
        val size = call.getInt("size", 252)!!
        mainHandler.post {
            // If no preview is mounted, the call resolves without making any change.
            val container = previewContainer ?: run { call.resolve(); return@post }
            val density = container.resources.displayMetrics.density
            // mountTextureView sets FrameLayout.LayoutParams, which extend MarginLayoutParams. If
            // the cast fails, only the TextureView is resized.
            val lp = container.layoutParams as? ViewGroup.MarginLayoutParams
            lp?.apply {
                width      = dpToPx(density, size)
                height     = dpToPx(density, size)
                leftMargin = dpToPx(density, x)
                topMargin  = dpToPx(density, y)
                container.layoutParams = this
            }
            // Обновить размеры TextureView
            textureView?.layoutParams = FrameLayout.LayoutParams(dpToPx(density, size), dpToPx(density, size))
            // Must be updated before applyPreviewTransform, which uses it for the scale pivot.
            viewSizePx = dpToPx(density, size)
            applyPreviewTransform()
            call.resolve()
        }
    }

    // ── readFile ───────────────────────────────────────────────────────────────

    @PluginMethod
    fun readFile(call: PluginCall) {
        // Returns the whole file as base64, limited to files under the app cache directory.
        val path = call.getString("path") ?: run { call.reject("path required"); return }
        // Reads on a new thread, so a large file does not hold up other plugin calls.
        Thread {
            try {
                // canonicalFile resolves ".." and symlinks. For example, "<cache>/../files/x"
                // becomes a path in files/ and is rejected.
                val baseDir = context.cacheDir.canonicalFile
                val target  = File(path).canonicalFile
                // The trailing separator stops a sibling such as "<cache>2/x" from passing, and it
                // also rejects cacheDir itself.
                if (!target.path.startsWith(baseDir.path + File.separator)) {
                    call.reject("readFile failed: path is outside cache directory")
                    return@Thread
                }
                // The whole file is held in memory. Base64 grows it by about 4/3, so a 12 MB clip
                // becomes about 16 MB of text.
                val bytes = target.readBytes()
                val b64   = Base64.encodeToString(bytes, Base64.NO_WRAP)
                call.resolve(JSObject().put("base64", b64))
            } catch (e: Exception) {
                call.reject("readFile failed: ${e.message}")
            }
        }.start()
    }

    // ── lifecycle ──────────────────────────────────────────────────────────────

    override fun handleOnDestroy() { releaseAll(); cameraExecutor.shutdown() }

    /**
     * A recording keeps running while the activity is paused. Otherwise the camera and the view
     * are released, and JS must call startPreview again.
     */
    override fun handleOnPause() {
        // Освобождаем камеру только если не записываем
        if (!isRecording) releaseAll()
    }

    // ── switchCamera ───────────────────────────────────────────────────────────

    @PluginMethod
    fun switchCamera(call: PluginCall) {
        // The new facing is computed on the caller's thread from the current facingMode.
        val newFacing = if (facingMode == "user") "environment" else "user"
        mainHandler.post {
            // The old session and device are closed before the other lens is opened.
            // previewSurface and mediaRecorder are kept.
            try { captureSession?.stopRepeating() } catch (_: Throwable) {}
            try { captureSession?.close()         } catch (_: Throwable) {}
            captureSession = null
            try { cameraDevice?.close() } catch (_: Throwable) {}
            cameraDevice = null
            facingMode = newFacing

            // openCamera picks videoW and videoH for the new camera. A running recorder keeps the
            // size it was prepared with.
            openCamera(newFacing, { call.reject(it) }) {
                if (isRecording) {
                    // The recorder is already running, so it only gets a new session on the same
                    // surface and is not started again.
                    val mr = mediaRecorder ?: return@openCamera
                    val pre = previewSurface ?: return@openCamera
                    // Applies the new camera's video size to the preview scale.
                    applyPreviewTransform()
                    val cam = cameraDevice!!
                    createSession(cam, listOf(pre, mr.surface)) { sess ->
                        captureSession = sess
                        buildRepeatingRequest(sess, pre, mr.surface)
                    }
                } else {
                    // startPreviewCapture resizes the buffer to the new camera's video size before
                    // it creates the session.
                    startPreviewCapture()
                }
                // Resolves only once the new camera has opened. The session is requested but may
                // not be configured yet.
                call.resolve(JSObject().put("facing", newFacing))
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Internals
    // ─────────────────────────────────────────────────────────────────────────

    private fun mountTextureView(x: Int, y: Int, size: Int) {
        // Without an activity, nothing is mounted.
        val act  = activity ?: return
        val density = act.resources.displayMetrics.density
        // Example: 252 dp at density 2.75 gives 693 px.
        viewSizePx = dpToPx(density, size)

        // Общий провайдер круглой обрезки — применяется и к TextureView, и к контейнеру.
        val oval = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setOval(0, 0, view.width, view.height)
            }
        }

        // TextureView: источник SurfaceTexture для нашей Surface
        val tv = TextureView(act).apply {
            // Non-opaque, so the area outside the oval shows what lies beneath it.
            isOpaque       = false
            outlineProvider = oval
            clipToOutline  = true
        }
        textureView = tv

        // Контейнер — круглая обрезка (вспомогательная, дублирует outline)
        val container = FrameLayout(act).apply {
            setBackgroundColor(Color.TRANSPARENT)
            clipChildren   = true
            outlineProvider = oval
            clipToOutline  = true
        }
        previewContainer = container

        // The TextureView fills the container at the same pixel size.
        container.addView(tv, FrameLayout.LayoutParams(viewSizePx, viewSizePx))

        val lp = FrameLayout.LayoutParams(viewSizePx, viewSizePx).apply {
            leftMargin = dpToPx(density, x)
            topMargin  = dpToPx(density, y)
        }
        // Добавляем поверх WebView (в его родителя), иначе — в decorView
        val parent: ViewGroup = (bridge.webView.parent as? ViewGroup)
            ?: act.window.decorView as ViewGroup
        parent.addView(container, lp)

        Log.d(TAG, "TextureView mounted: ${viewSizePx}×${viewSizePx}px at (${dpToPx(density, x)},${dpToPx(density, y)})")
    }

    /** Calls [onOpened] on the main thread once the camera is open, or [failed] with a message. */
    private fun openCamera(facing: String, failed: (String) -> Unit, onOpened: () -> Unit) {
        // A fresh manager is stored on every open, for later characteristics lookups.
        val mgr = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        cameraManager = mgr

        currentCameraId = findCameraId(mgr, facing)
        // The size is chosen before the open, so the log in onOpened and every later session use
        // the same numbers.
        val sz = selectVideoSize(mgr, currentCameraId)
        videoW = sz.first
        videoH = sz.second

        // Camera callbacks arrive on the single cameraExecutor thread, and onOpened hands control
        // back to the main thread. A camera in use by another app or disabled throws here, or
        // ends in onDisconnected or onError instead of onOpened.
        try {
            mgr.openCamera(currentCameraId, cameraExecutor, object : CameraDevice.StateCallback() {
                // Runs on cameraExecutor. Only the caller's continuation moves to the main thread.
                override fun onOpened(cam: CameraDevice) {
                    cameraDevice = cam
                    Log.d(TAG, "Camera opened: $currentCameraId (${videoW}×${videoH})")
                    mainHandler.post { onOpened() }
                }
                // Here failed runs on the camera thread, so startPreview's or switchCamera's
                // reject happens there.
                override fun onDisconnected(cam: CameraDevice) {
                    cam.close(); cameraDevice = null
                    failed("Camera disconnected")
                }
                // Also emits an error event, so JS learns of the failure even when no call is
                // waiting.
                override fun onError(cam: CameraDevice, error: Int) {
                    cam.close(); cameraDevice = null
                    Log.e(TAG, "Camera error: $error")
                    notifyListeners("error", JSObject().put("message", "Camera error $error"))
                    failed("Camera error $error")
                }
            })
        } catch (e: CameraAccessException) {
            Log.e(TAG, "openCamera: ${e.message}", e)
            failed("Camera unavailable: ${e.message}")
        }
    }

    // ── Выбор video size ───────────────────────────────────────────────────────
    /**
     * Ищем размер где min(w,h) >= 480px, предпочитая самый близкий к квадрату,
     * а среди равных — с наименьшим числом пикселей.
     */
    private fun selectVideoSize(mgr: CameraManager, camId: String): Pair<Int, Int> {
        // Falls back to 640×480 when the camera reports no stream configuration map or no
        // MediaRecorder sizes.
        val chars = mgr.getCameraCharacteristics(camId)
        val map   = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                    ?: return Pair(640, 480)
        val sizes = map.getOutputSizes(MediaRecorder::class.java) ?: return Pair(640, 480)

        // Предпочитаем 1:1 (circular crop — без обрезки), затем 4:3, 16:9
        val threshold = 480
        // Example: from 1920×1080, 1280×960, 640×480 and 320×240, the last is dropped because its
        // short side is 240. The rest are sorted by ratio, then by pixel count: 640×480 (1.33,
        // 307200) comes before 1280×960 (1.33, 1228800) and 1920×1080 (1.78), so 640×480 wins.
        val candidates = sizes
            .filter { min(it.width, it.height) >= threshold }

        // Сортируем по соотношению сторон, затем по числу пикселей
        val chosen = candidates
            .sortedWith(compareBy<Size>({ aspectRatioKey(it) }, { pixelCountKey(it) }))
            .firstOrNull()
        if (chosen != null) return Pair(chosen.width, chosen.height)

        // Запасной — максимальный среди имеющихся, если нет и его — 640×480
        val fallback = sizes.maxByOrNull { it.width.toLong() * it.height } ?: return Pair(640, 480)
        return Pair(fallback.width, fallback.height)
    }

    // ── GPU scale transform ────────────────────────────────────────────────────
    /**
     * Рассчитывает Matrix для TextureView-квадрата: растягивает изображение
     * по одной оси на отношение длинной стороны видео к короткой.
     *   portrait  (0°/180°) → SCALE_X=1, SCALE_Y=scale  (растягиваем по вертикали)
     *   landscape (90°/270°)→ SCALE_X=scale, SCALE_Y=1  (растягиваем по горизонтали)
     */

    private fun applyPreviewTransform() {
        // Does nothing while no view is mounted or any size is zero.
        val tv = textureView ?: return
        if (viewSizePx <= 0 || videoW <= 0 || videoH <= 0) return

        val videoLong  = max(videoW, videoH).toFloat()
        val videoShort = min(videoW, videoH).toFloat()

        val matrix = Matrix()
        val act    = activity
        val windowManager = act?.windowManager
        val display = windowManager?.defaultDisplay
        // Uses ROTATION_0 when there is no activity or display.
        val rotation = if (act != null && windowManager != null && display != null) display.rotation else Surface.ROTATION_0

        // Example: at 640×480 the factor is 640 / 480 ≈ 1.33. In portrait the y axis is scaled by
        // 1.33 around the view centre (346.5, 346.5 for 693 px), and whatever falls outside the
        // square is cut off by the view bounds and the oval.
        val isPortrait = rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180
        val cx = viewSizePx / 2f
        val cy = viewSizePx / 2f

        if (isPortrait) {
            // Портретная ориентация экрана: растягиваем по вертикали.
            matrix.setScale(1f, videoLong / videoShort, cx, cy)
        } else {
            // Альбомная ориентация: растягиваем по горизонтали.
            matrix.setScale(videoLong / videoShort, 1f, cx, cy)
        }
        tv.setTransform(matrix)
    }

    /**
     * Any facing other than "user" maps to the back lens.
     */
    private fun findCameraId(mgr: CameraManager, facing: String): String {
        val lensFacing = if (facing == "user")
            CameraCharacteristics.LENS_FACING_FRONT
        else
            CameraCharacteristics.LENS_FACING_BACK
        // Takes the first camera with a matching lens. If none matches, it takes the first id, and
        // first() throws NoSuchElementException when there are no cameras at all.
        return mgr.cameraIdList.firstOrNull { id ->
            val c = mgr.getCameraCharacteristics(id)
            c.get(CameraCharacteristics.LENS_FACING) == lensFacing
        } ?: mgr.cameraIdList.first()
    }

    // ── MediaRecorder ──────────────────────────────────────────────────────────

    private fun prepareMediaRecorder() {
        // Releases any recorder left over from an earlier prepare before building a new one.
        mediaRecorder?.release()
        mediaRecorder = null

        // The timestamped name matches the circle_*.mp4 pattern that cleanupStaleFiles looks for.
        val file = File(context.cacheDir, "circle_${System.currentTimeMillis()}.mp4")
        outputFile = file

        val chars    = cameraManager?.getCameraCharacteristics(currentCameraId)

        // Подсказка поворота MP4 — ориентация сенсора как есть
        // 90 is used when the camera characteristics are unavailable.
        val rotHint  = chars?.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90

        // API 31 and later use the constructor that takes a Context.
        val mr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()
        // MediaRecorder needs the sources set before setOutputFormat, and the encoders and sizes
        // set after it. Reordering these calls throws IllegalStateException.
        mr.setAudioSource(MediaRecorder.AudioSource.MIC)
        mr.setVideoSource(MediaRecorder.VideoSource.SURFACE)
        mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        mr.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
        mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        mr.setVideoSize(videoW, videoH)
        mr.setVideoFrameRate(VIDEO_FPS)
        mr.setVideoEncodingBitRate(VIDEO_BITRATE)
        // Mono audio.
        mr.setAudioChannels(1)
        mr.setAudioEncodingBitRate(AUDIO_BITRATE)
        mr.setAudioSamplingRate(AUDIO_SAMPLE_RATE)
        mr.setOrientationHint(rotHint)
        // On reaching the limit, the recorder raises MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
        // through the listener below.
        mr.setMaxDuration(MAX_DURATION_MS)
        // stop() here leaves isRecording true and ends the timer. A later stopRecording still goes
        // through stopRecordInternal, where the second stop() throws and is swallowed.
        mr.setOnInfoListener { _, what, _ ->
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                try { mediaRecorder?.stop() } catch (_: Throwable) {}
                stopTimer()
                // Сообщаем JS-слою о достижении лимита
                notifyListeners("maxDurationReached", JSObject())
            }
        }
        // The output file must be set before prepare().
        mr.setOutputFile(file.absolutePath)
        // A recorder that fails to prepare is released, as it never reaches the field.
        try { mr.prepare() } catch (e: Exception) { mr.release(); throw e }
        // The field holds only a prepared recorder, so mediaRecorder.surface is valid for the
        // record session.
        mediaRecorder = mr

        Log.d(TAG, "MediaRecorder prepared → ${file.name} (hint=${rotHint}°)")
    }

    // ── Сессии ─────────────────────────────────────────────────────────────────

    private fun withPreviewSurface(onReady: (Surface) -> Unit) {
        // With no view, onReady is never called, and no session is created.
        val tv  = textureView ?: return
        // A still-valid Surface is reused as it is. Its buffer size and transform are refreshed by
        // startPreviewCapture.
        val reuse = previewSurface?.takeIf { it.isValid }
        if (reuse != null) { onReady(reuse); return }

        val surfaceTexture = tv.surfaceTexture
        // If the SurfaceTexture already exists, onReady runs synchronously on this thread.
        if (tv.isAvailable && surfaceTexture != null) {
            onReady(buildPreviewSurface(surfaceTexture)); return
        }
        // Ждём callback
        tv.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
                tv.surfaceTextureListener = null
                // Posted so onReady runs on the main thread, matching the synchronous path.
                mainHandler.post { onReady(buildPreviewSurface(st)) }
            }
            override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {}
            // Returning true lets the TextureView release the SurfaceTexture itself when it is
            // destroyed.
            override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean = true
            override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
        }
    }

    /**
     * The buffer size sets the frame size the camera produces for this Surface, which here is the
     * recorder's size.
     */
    private fun buildPreviewSurface(surfaceTexture: SurfaceTexture): Surface {
        surfaceTexture.setDefaultBufferSize(videoW, videoH)
        val surface = Surface(surfaceTexture)
        previewSurface = surface
        applyPreviewTransform()
        return surface
    }

    /**
     * Needs both an open device and a mounted view. Otherwise no session is started.
     */
    private fun startPreviewCapture() {
        val dev = cameraDevice ?: return
        val tv  = textureView ?: return
        // Surface уже есть — обновляем размер буфера и transform под текущее видео
        previewSurface?.let { pre ->
            try { tv.surfaceTexture?.setDefaultBufferSize(videoW, videoH) } catch (_: Throwable) {}
            applyPreviewTransform()
            previewSurface = pre
        }
        // The new session replaces whatever session the device had, including a record session.
        withPreviewSurface { createPreviewSession(dev, it) }
    }

    /**
     * Needs a prepared recorder. Without one, startRecording still resolves, but no record session
     * is created.
     */
    private fun startRecordCapture() {
        val dev = cameraDevice ?: return
        val mr  = mediaRecorder ?: return
        withPreviewSurface { createRecordSession(dev, mr, it) }
    }

    /**
     * Its callback runs on cameraExecutor, not on the main thread.
     */
    private fun createPreviewSession(dev: CameraDevice, surface: Surface) {
        createSession(dev, listOf(surface)) { sess ->
            captureSession = sess
            val req = dev.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                addTarget(surface)
                set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
            }
            // Repeats with no capture callback and no handler.
            sess.setRepeatingRequest(req.build(), null, null)
            Log.d(TAG, "Preview session started")
        }
    }

    /**
     * Like every session callback, this runs on cameraExecutor.
     */
    private fun createRecordSession(dev: CameraDevice, mr: MediaRecorder, pre: Surface) {
        createSession(dev, listOf(pre, mr.surface)) { sess ->
            // A recording stopped or discarded before this session was configured has already
            // released mr; the preview session made after it takes the camera.
            if (mediaRecorder !== mr) return@createSession
            captureSession = sess
            buildRepeatingRequest(sess, pre, mr.surface)
            // The recorder is started only after the repeating request targets its surface, so
            // frames flow from the first moment.
            mr.start()
            Log.d(TAG, "Recording started → ${outputFile?.name}")
            notifyListeners("recordingStarted", JSObject())
        }
    }

    /**
     * The onConfigured lambdas passed in run on cameraExecutor. On failure, only an error event is
     * emitted, and the lambda never runs.
     */
    private fun createSession(dev: CameraDevice, surfaces: List<Surface>, onConfigured: (CameraCaptureSession) -> Unit) {
        val cb = object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(sess: CameraCaptureSession) { onConfigured.invoke(sess) }
            override fun onConfigureFailed(sess: CameraCaptureSession) {
                Log.e(TAG, "Session configure failed")
                notifyListeners("error", JSObject().put("message", "Session configure failed"))
            }
        }
        // One output per surface. SessionConfiguration requires API 28 or later.
        val configs = surfaces.map { OutputConfiguration(it) }
        val sessionConfig = SessionConfiguration(
            SessionConfiguration.SESSION_REGULAR, configs, cameraExecutor, cb
        )
        dev.createCaptureSession(sessionConfig)
    }

    /**
     * Returns without a request if the device has already been cleared.
     */
    private fun buildRepeatingRequest(sess: CameraCaptureSession, pre: Surface, mediaSurface: Surface) {
        val dev = cameraDevice ?: return
        val req = dev.createCaptureRequest(CameraDevice.TEMPLATE_RECORD).apply {
            addTarget(pre)
            // Every frame goes to both the preview and the recorder.
            addTarget(mediaSurface)
            set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
            set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, android.util.Range(VIDEO_FPS, VIDEO_FPS))
            // CONTROL_VIDEO_STABILIZATION_MODE_ON is set only when the camera lists it.
            if (supportsVideoStabilization()) {
                set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON)
            }
        }
        sess.setRepeatingRequest(req.build(), null, null)
    }

    // ── Zoom ───────────────────────────────────────────────────────────────────

    private fun applyZoom(zoom: Float) {
        val dev  = cameraDevice ?: return
        val sess = captureSession ?: return
        val pre  = previewSurface ?: return
        try {
            // Returns without a change if no manager or characteristics are available. Any
            // exception is swallowed below.
            val chars   = cameraManager?.getCameraCharacteristics(currentCameraId) ?: return
            val maxZoom = chars.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) ?: 1f
            // Cameras that report no maximum are treated as 1×, so the zoom is clamped to 1.
            val clamped = zoom.coerceIn(1f, maxZoom)
            val active  = chars.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE) ?: return
            // Example: a 4000×3000 active array at zoom 2 gives w = 2000 and h = 1500, so the crop
            // is (1000, 750, 3000, 2250). A zoom of 0.5 is clamped to 1, which gives the full
            // array.
            val w = (active.width()  / clamped).toInt()
            val h = (active.height() / clamped).toInt()
            val crop = android.graphics.Rect(
                (active.width()  - w) / 2,
                (active.height() - h) / 2,
                (active.width()  + w) / 2,
                (active.height() + h) / 2
            )
            val req = dev.createCaptureRequest(if (isRecording) CameraDevice.TEMPLATE_RECORD else CameraDevice.TEMPLATE_PREVIEW)
            req.addTarget(pre)
            // The recorder surface is added only while recording, so the zoom does not cut
            // recorder frames off.
            mediaRecorder?.surface?.let { if (isRecording) req.addTarget(it) }
            req.set(CaptureRequest.SCALER_CROP_REGION, crop)
            req.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
            // Replaces the current repeating request on the existing session.
            sess.setRepeatingRequest(req.build(), null, null)
        } catch (_: Throwable) {}
    }

    // ── Helpers ────────────────────────────────────────────────────────────────

    private fun supportsVideoStabilization(): Boolean {
        // Returns false when there is no manager or the camera lists no stabilization modes.
        val mgr = cameraManager ?: return false
        val ch = mgr.getCameraCharacteristics(currentCameraId) ?: return false
        val modes = ch.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES) ?: return false
        return modes.contains(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON)
    }

    /**
     * Any earlier tick is cancelled first, so only one timer loop runs at a time.
     */
    private fun startTimer() {
        stopTimer()
        timerRunnable = object : Runnable {
            override fun run() {
                if (!isRecording) return
                // The value is floored: 1.7 s elapsed gives 1. Ticks come every 500 ms, so each
                // new second reaches JS at most 500 ms late.
                val seconds = ((SystemClock.elapsedRealtime() - recordStartMs) / 1000).toInt()
                notifyListeners("timerTick", JSObject().put("seconds", seconds))
                // Reschedules itself until isRecording turns false or stopTimer removes it.
                mainHandler.postDelayed(this, 500)
            }
        }
        mainHandler.postDelayed(timerRunnable!!, 500)
    }

    /**
     * Safe to call when no timer is pending.
     */
    private fun stopTimer() {
        timerRunnable?.let { mainHandler.removeCallbacks(it) }
        timerRunnable = null
    }

    /**
     * Does nothing unless recording. Requests are stopped and aborted before the recorder stops,
     * so no frames reach its surface after stop(). The session is left for the caller to replace
     * or close.
     */
    private fun stopRecordInternal() {
        if (!isRecording) return
        try { captureSession?.stopRepeating() } catch (_: Throwable) {}
        try { captureSession?.abortCaptures() } catch (_: Throwable) {}
        try { mediaRecorder?.stop()    } catch (_: Throwable) {}
        try { mediaRecorder?.release() } catch (_: Throwable) {}
        // Cleared, so the next startRecording prepares a new recorder.
        mediaRecorder = null
        isRecording   = false
        // Undoes the flag set by startRecording.
        setKeepScreenOn(false)
        Log.d(TAG, "Recording stopped → ${outputFile?.length() ?: "null"} bytes")
    }

    /**
     * Stops in dependency order: first the timer, then the recording, then the session, and last
     * the device.
     */
    private fun releaseAll() {
        stopTimer()
        stopRecordInternal()
        setKeepScreenOn(false)

        // A close failure is ignored, so teardown always reaches the device and the view.
        try { captureSession?.close() } catch (_: Throwable) {}
        captureSession = null
        try { cameraDevice?.close()   } catch (_: Throwable) {}
        cameraDevice = null
        // From here on, startRecording rejects until startPreview runs again.
        isPreviewing = false

        // Снимаем view с экрана и освобождаем Surface на UI-потоке. A preview mounted before this
        // runs (startPreview right after stopPreview) keeps its own container and texture view.
        val released = previewContainer
        // The view and the Surface are released in a later main-thread pass, after any work
        // already queued.
        mainHandler.post {
            released?.let { container ->
                (container.parent as? ViewGroup)?.removeView(container)
            }
            // Every call releases the Surface and clears previewSurface.
            try { previewSurface?.release() } catch (_: Throwable) {}
            previewSurface = null
            if (previewContainer !== released) return@post
            textureView    = null
            previewContainer = null
        }
    }

    /**
     * Window flags are changed through runOnUiThread, so this can be called from any thread.
     */
    private fun setKeepScreenOn(keep: Boolean) {
        val act = activity ?: return
        act.runOnUiThread {
            // Both branches change only FLAG_KEEP_SCREEN_ON. Other window flags are left as they
            // are.
            if (keep) act.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            else      act.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    // ── helpers ────────────────────────────────────────────────────────────────

    private fun dpToPx(density: Float, dp: Int) = (dp * density).toInt()

    /**
     * Удаляет осиротевшие circle_*.mp4 из cacheDir старше 1 часа.
     * Вызывается при старте превью, чтобы не копить мусор в cacheDir.
     */
    private fun cleanupStaleFiles() {
        // Errors are ignored, and a file that fails to delete is skipped.
        try {
            // Example: with an hour of 3_600_000 ms, a clip last modified two hours ago is
            // deleted, and one from ten minutes ago is kept.
            val cutoff = System.currentTimeMillis() - STALE_FILE_AGE_MS
            context.cacheDir
                .listFiles { f -> f.name.startsWith("circle_") && f.name.endsWith(".mp4") }
                ?.filter { it.lastModified() < cutoff }
                ?.forEach { it.delete() }
        } catch (_: Throwable) {}
    }

    // Ключи сортировки для selectVideoSize
    private fun aspectRatioKey(s: Size): Double {
        // The key is always at least 1: square sizes give 1.0 and sort first, and 1920×1080 gives
        // about 1.78.
        val long  = max(s.width, s.height).toDouble()
        val short = min(s.width, s.height).toDouble()
        return long / short
    }
    /**
     * Multiplies in Long, so large sizes cannot overflow Int.
     */
    private fun pixelCountKey(s: Size): Long = s.width.toLong() * s.height
}
