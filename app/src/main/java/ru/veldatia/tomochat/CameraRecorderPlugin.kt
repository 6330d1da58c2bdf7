package ru.veldatia.tomochat

import android.Manifest
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Outline
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.graphics.drawable.Drawable
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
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
import android.util.Range
import android.util.Size
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout

import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import kotlin.math.abs

// ─── Capacitor permission aliases ─────────────────────────────────────────────

@CapacitorPlugin(
    name = "CameraRecorder",
    permissions = [
        Permission(alias = "camera",     strings = [Manifest.permission.CAMERA]),
        Permission(alias = "microphone", strings = [Manifest.permission.RECORD_AUDIO])
    ]
)
class CameraRecorderPlugin : Plugin() {

    companion object {
        private const val TAG = "CameraRecorder"

        // ── Video ────────────────────────────────────────────────────────────────
        private const val VIDEO_BITRATE = 1_500_000
        private const val VIDEO_FPS     = 30

        // ── Audio ────────────────────────────────────────────────────────────────
        private const val AUDIO_BITRATE    = 64_000
        private const val AUDIO_SAMPLE_RATE = 44_100

        // ── Duration ─────────────────────────────────────────────────────────────
        private const val MAX_DURATION_MS = 62_000

        // ── Stale-file cleanup threshold (1 hour) ────────────────────────────────
        private const val STALE_FILE_AGE_MS = 3_600_000L

        // ── Exposure/AF warmup delay after the preview session starts ────────────
        private const val AE_SETTLE_MS = 300L
    }

    // ── Camera ───────────────────────────────────────────────────────────────────
    private var cameraManager: CameraManager? = null
    private var cameraDevice:  CameraDevice?  = null
    private var captureSession: CameraCaptureSession?  = null
    private var currentCameraId = ""

    // ── MediaRecorder ────────────────────────────────────────────────────────────
    private var mediaRecorder:  MediaRecorder? = null
    private var outputFile:     File?          = null

    // ── Preview / orientation ────────────────────────────────────────────────────
    private var facingMode     = "user"
    private var isPreviewing   = false
    private var isRecording    = false
    private var isFullscreen   = false
    private var videoW = 640  // capture resolution width (from selectVideoSize)
    private var videoH = 480  // capture resolution height

    private var recordW = 640
    private var recordH = 480

    private var recordStartMs    = 0L
    private var previewFramesSinceMs = 0L

    // ── Native view ──────────────────────────────────────────────────────────────
    private var previewContainer: FrameLayout? = null
    private var textureView: TextureView? = null
    private var cameraSurface: Surface? = null

    private var glRenderer: CameraGlRenderer? = null

    // ── Zoom ─────────────────────────────────────────────────────────────────────
    private var currentZoom = 1f
    private var maxZoom = 1f

    /** container side length in px (set in mountTextureView, used in applyPreviewTransform) */
    private var viewSizePx = 0
    /** WebView background saved in fullscreen mode, restored in releaseAll */
    private var savedWebViewBackground: Drawable? = null
    private var zoomAnimator: ValueAnimator? = null

    // ── Timer ─────────────────────────────────────────────────────────────────────
    private var timerRunnable: Runnable? = null

    // ── Threads ──────────────────────────────────────────────────────────────────
    private val mainHandler     = Handler(Looper.getMainLooper())
    private val cameraExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    // ── Permission helpers ───────────────────────────────────────────────────────

    private fun camOk() = getPermissionState("camera") == PermissionState.GRANTED
    private fun micOk() = getPermissionState("microphone") == PermissionState.GRANTED
    private fun permResult() = JSObject()
        .put("camera",     getPermissionState("camera").toString().lowercase())
        .put("microphone", getPermissionState("microphone").toString().lowercase())

    // ─────────────────────────────────────────────────────────────────────────────
    // ── Plugin methods
    // ─────────────────────────────────────────────────────────────────────────────

    @PluginMethod
    override fun requestPermissions(call: PluginCall) {
        if (camOk() && micOk()) { call.resolve(permResult()); return }
        requestPermissionForAliases(arrayOf("camera", "microphone"), call, "onPerms")
    }

    @PermissionCallback
    private fun onPerms(call: PluginCall) { call.resolve(permResult()) }

    // ─────────────────────────────────────────────────────────────────────────────

    /**
     * startPreview called with optional options:
     *   { x: Int, y: Int, size: Int, facing?: "user" | "environment", fullscreen?: Boolean }
     *
     * Mounts a TextureView, opens the camera and starts the preview.
     */
    @PluginMethod
    fun startPreview(call: PluginCall) {
        if (!camOk() || !micOk()) {
            requestPermissionForAliases(arrayOf("camera", "microphone"), call, "startPreviewAfterPerms")
            return
        }
        val x         = call.getInt("x", 0)!!
        val y         = call.getInt("y", 0)!!
        val size      = call.getInt("size", 252)!!
        val facing    = call.getString("facing", "user")!!
        val fullscreen = call.getBoolean("fullscreen", false) ?: false
        facingMode    = facing
        isFullscreen  = fullscreen

        // This runs on cameraExecutor, which is single-threaded. On API 28+ camera callbacks queue
        // behind it on the same thread.
        cameraExecutor.execute { cleanupStaleFiles() }
        mainHandler.post {
            // A preview still up from an earlier startPreview is released first, so its view and
            // camera are not left behind.
            releaseAll()
            mountTextureView(x, y, size, fullscreen)
            openCamera(facing, { call.reject(it) }) {
                startPreviewCapture()
                isPreviewing = true
                call.resolve()
            }
        }
    }

    @PermissionCallback
    private fun startPreviewAfterPerms(call: PluginCall) {
        // Permissions are checked again here, because the user may grant only one of the two.
        if (camOk() && micOk()) startPreview(call) else call.reject("Permissions denied")
    }

    /** Updates the preview surface position/size without restarting the camera. */
    @PluginMethod
    fun updatePreviewPosition(call: PluginCall) {
        val x    = call.getInt("x", 0)!!
        val y    = call.getInt("y", 0)!!
        val size = call.getInt("size", 252)!!
        mainHandler.post {
            val container = previewContainer ?: run { call.resolve(); return@post }
            val density   = container.resources.displayMetrics.density
            // Positions and size arrive in dp. For example, at density 2.75 a size of 252 becomes
            // 693 px.
            val dp        = { v: Int -> (v * density).toInt() }

            (container.layoutParams as? ViewGroup.MarginLayoutParams)?.let { lp ->
                lp.width      = dp(size); lp.height      = dp(size)
                lp.leftMargin = dp(x);    lp.topMargin   = dp(y)
                container.layoutParams = lp
            }

            // TextureView is resized to fill the container
            textureView?.layoutParams = FrameLayout.LayoutParams(dp(size), dp(size))
            // viewSizePx is kept in step because drag-to-zoom and applyPreviewTransform both read
            // it.
            viewSizePx = dp(size)
            applyPreviewTransform()
            call.resolve()
        }
    }

    /** Stops recording (if active), closes session, camera and recorder,
     *  and removes the preview view. */
    @PluginMethod
    fun stopPreview(call: PluginCall) {
        mainHandler.post { releaseAll(); call.resolve() }
    }

    @PluginMethod
    fun startRecording(call: PluginCall) {
        if (!isPreviewing) {
            call.reject("Call startPreview first")
            return
        }
        // Delay makes recording start at least AE_SETTLE_MS after the preview session began, so
        // exposure and focus can settle. For example, if preview started 120 ms ago the delay is
        // 180 ms, and after 500 ms it is 0. Before any preview session previewFramesSinceMs is 0,
        // so the full 300 ms is used.
        val warmupMs = AE_SETTLE_MS - (if (previewFramesSinceMs > 0) SystemClock.elapsedRealtime() - previewFramesSinceMs else 0L)
        val delay    = if (warmupMs >= 0) minOf(warmupMs, AE_SETTLE_MS) else 0L
        mainHandler.postDelayed({
            try {
                prepareMediaRecorder()
                startRecordCapture()
                isRecording   = true
                recordStartMs = SystemClock.elapsedRealtime()
                startTimer()
                setKeepScreenOn(true)
                call.resolve()
            } catch (e: Exception) {
                Log.e(TAG, "startRecording: ${e.message}", e)
                call.reject("startRecording failed: ${e.message}")
            }
        }, delay)
    }

    @PluginMethod
    fun stopRecording(call: PluginCall) {
        mainHandler.post {
            val file = outputFile
            if (!isRecording || file == null) { call.reject("Not recording"); return@post }
            // Duration is elapsed time since recordStartMs, measured here and not read from the
            // file, and at most MAX_DURATION_MS, where the recorder stops on its own.
            val durationMs = minOf(SystemClock.elapsedRealtime() - recordStartMs, MAX_DURATION_MS.toLong())
            stopTimer()
            stopRecordInternal()
            // Return to preview-only mode (camera stays open for re-recording)
            startPreviewCapture()
            call.resolve(JSObject()
                .put("filePath",   file.absolutePath)
                .put("durationMs", durationMs)
                .put("fileSize",   file.length())
            )
        }
    }

    @PluginMethod
    fun discardRecording(call: PluginCall) {
        mainHandler.post {
            stopTimer()
            // The recorded file is not deleted here. It stays in cacheDir until cleanupStaleFiles
            // removes circle_*.mp4 files older than an hour.
            stopRecordInternal()
            startPreviewCapture()   // restore preview-only, keep camera open
            call.resolve()
        }
    }

    /** Flips between user-facing and environment (back) cameras. */
    @PluginMethod
    fun switchCamera(call: PluginCall) {
        val newFacing = if (facingMode == "user") "environment" else "user"
        mainHandler.post {
            // 1. Stop capture and close current session+device
            try { captureSession?.stopRepeating() } catch (t: Throwable) { }
            try { captureSession?.close()          } catch (t: Throwable) { }
            captureSession = null
            try { cameraDevice?.close() } catch (t: Throwable) { }
            cameraDevice = null

            facingMode     = newFacing

            // 2. Open the new camera
            openCamera(newFacing, { call.reject(it) }) {
                if (isRecording) {
                    // Recreate the recording session on the existing camera surface with the new camera
                    val target = cameraSurface ?: return@openCamera
                    glRenderer?.let { applyGlGeometry(it) }
                    applyPreviewTransform()
                    // The non-null assertion holds because onOpened stores cameraDevice before
                    // done is posted. The renderer's camera surface is reused, so a renderer still
                    // wired to an encoder keeps receiving frames from the new camera.
                    createSession(cameraDevice!!, listOf(target)) { session ->
                        captureSession = session
                        buildRepeatingRequest(session, target)
                    }
                } else {
                    startPreviewCapture()
                }
                call.resolve(JSObject().put("facing", newFacing))
            }
        }
    }

    @PluginMethod
    fun capturePhoto(call: PluginCall) {
        mainHandler.post {
            val bmp = textureView?.bitmap
            if (bmp == null) { call.reject("No preview frame"); return@post }
            try {
                val buf = ByteArrayOutputStream()
                bmp.compress(Bitmap.CompressFormat.JPEG, 92, buf)
                // NO_WRAP keeps the base64 string on a single line with no line breaks.
                val b64 = Base64.encodeToString(buf.toByteArray(), Base64.NO_WRAP)
                call.resolve(JSObject().put("base64", b64))
            } catch (e: Exception) {
                call.reject("capturePhoto failed: ${e.message}")
            }
        }
    }

    /** Returns a file from the cache directory as base64. */
    @PluginMethod
    fun readFile(call: PluginCall) {
        val path = call.getString("path") ?: run { call.reject("path required"); return }
        // The whole file is read into memory and base64-encoded on a separate thread, keeping the
        // plugin call thread free.
        Thread {
            try {
                val base = context.cacheDir.canonicalFile
                val file = File(path).canonicalFile
                // Both paths are canonical, so ".." segments and symlinks are resolved before the
                // check. The trailing separator rejects sibling directories whose names merely
                // begin with the cache path, and it also rejects the cache directory itself.
                if (!file.path.startsWith(base.path + File.separator)) {
                    call.reject("readFile failed: path outside cache directory")
                    return@Thread
                }
                val b64 = Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
                call.resolve(JSObject().put("base64", b64))
            } catch (e: Exception) {
                call.reject("readFile failed: ${e.message}")
            }
        }.start()
    }

    @PluginMethod
    fun resetZoom(call: PluginCall) {
        mainHandler.post { animateZoomTo(1f); call.resolve() }
    }

    /** Sets the zoom, clamped to [1, maxZoom], and applies it to the repeating request. */
    @PluginMethod
    fun setZoom(call: PluginCall) {
        mainHandler.post {
            zoomAnimator?.cancel()   // prevent conflict with animating zoom
            val zoom = call.getFloat("zoom", 1f)!!
            applyZoom(zoom)
            call.resolve()
        }
    }

    public override fun handleOnDestroy() {
        releaseAll()
        cameraExecutor.shutdown()
    }

    public override fun handleOnPause() {
        // While recording, the camera, session and recorder are kept across pause so the recording
        // continues.
        if (!isRecording) releaseAll()
    }

    /** Clears stale circle_*.mp4 files from cacheDir older than 1 hour. */
    private fun cleanupStaleFiles() {
        runCatching {
            // Only files last modified more than 3,600,000 ms ago are removed. The name pattern
            // matches the files created in prepareMediaRecorder.
            val cutoff = System.currentTimeMillis() - STALE_FILE_AGE_MS
            context.cacheDir.listFiles()
                ?.filter { it.name.startsWith("circle_") && it.name.endsWith(".mp4") && it.lastModified() < cutoff }
                ?.forEach { it.delete() }
        }
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // ── Camera open
    // ─────────────────────────────────────────────────────────────────────────────

    /**
     * Opens the camera and calls [done] on the main thread when the camera is ready, or [failed]
     * with a message when it can't be opened.
     *
     * `facing == "user"`        → uses front camera (CameraCharacteristics.LENS_FACING_FRONT)
     * `facing == "environment"` → uses back camera  (CameraCharacteristics.LENS_FACING_BACK)
     *
     * Stores `videoW`/`videoH` — the capture output size chosen by [selectVideoSize].
     */
    @SuppressLint("MissingPermission")
    private fun openCamera(facing: String, failed: (String) -> Unit, done: () -> Unit) {
        val mgr = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        cameraManager = mgr

        currentCameraId = findCameraId(mgr, facing)

        val (cw, ch) = selectVideoSize(mgr, currentCameraId)
        videoW = cw
        videoH = ch

        // Fullscreen records in portrait dimensions.
        if (isFullscreen) {
            // The encoder is given portrait dimensions while videoW/videoH keep the sensor
            // orientation. For example, 1920×1080 capture becomes a 1080×1920 recording.
            recordW = minOf(cw, ch)
            recordH = maxOf(cw, ch)
        } else {
            recordW = cw
            recordH = ch
        }

        // Reset zoom state for the newly opened camera
        currentZoom = 1f
        maxZoom     = runCatching {
            mgr.getCameraCharacteristics(currentCameraId)
                .get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) ?: 1f
        }.getOrDefault(1f).coerceAtLeast(1f)   // values below 1 are normalised to 1
        notifyZoom()

        // API 28+ uses the executor overload; older versions use the handler overload
        val cb = object : CameraDevice.StateCallback() {
            override fun onOpened(cam: CameraDevice) {
                cameraDevice = cam
                Log.d(TAG, "Camera opened: $currentCameraId (${videoW}×${videoH})")
                // On API 28+ this callback runs on cameraExecutor, so done is always posted to the
                // main thread. On disconnect or error done never runs; failed gets the message
                // instead, and an error also sends an "error" event to JS.
                mainHandler.post { done() }
            }
            override fun onDisconnected(cam: CameraDevice) {
                cam.close(); cameraDevice = null
                failed("Camera disconnected")
            }
            override fun onError(cam: CameraDevice, error: Int) {
                cam.close(); cameraDevice = null
                Log.e(TAG, "Camera error: $error")
                notifyListeners("error", JSObject().put("message", "Camera error $error"))
                failed("Camera error $error")
            }
        }
        // Both overloads deliver the same StateCallback. Only the thread it runs on differs. A
        // camera in use by another app or disabled throws here.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) mgr.openCamera(currentCameraId, cameraExecutor, cb)
            else mgr.openCamera(currentCameraId, cb, mainHandler)
        } catch (e: CameraAccessException) {
            Log.e(TAG, "openCamera: ${e.message}", e)
            failed("Camera unavailable: ${e.message}")
        }
    }

    /**
     * Finds the camera ID that matches [facing].
     *
     * CameraCharacteristics.LENS_FACING_FRONT = 0  →  user-facing
     * CameraCharacteristics.LENS_FACING_BACK  = 1  →  environment-facing
     *
     * Falls back to the first available camera if no match is found.
     */
    private fun findCameraId(mgr: CameraManager, facing: String): String {
        val targetFacing = if (facing == "user") CameraCharacteristics.LENS_FACING_FRONT
                           else CameraCharacteristics.LENS_FACING_BACK
        // If the list is empty, the fallback first() throws NoSuchElementException.
        return mgr.cameraIdList.firstOrNull { id ->
            val char = mgr.getCameraCharacteristics(id)
            char.get(CameraCharacteristics.LENS_FACING) == targetFacing
        } ?: mgr.cameraIdList.first()
    }

    /**
     * Chooses the video resolution:
     * - Fullscreen: the largest landscape size close to 16:9 (or any landscape size if none)
     *   up to 1920×1080, else the largest landscape size, else 1280×720.
     * - Otherwise: among sizes with both sides >= 480px, the one closest to square,
     *   smallest area first; else the largest available size.
     */
    private fun selectVideoSize(mgr: CameraManager, cameraId: String): Pair<Int, Int> {
        val chars = mgr.getCameraCharacteristics(cameraId)
        val map   = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            ?: return Pair(640, 480)
        val sizes = map.getOutputSizes(MediaRecorder::class.java)
            ?: return Pair(640, 480)

        if (isFullscreen) {
            val landscape = sizes.filter { it.width >= it.height }
            val closest169 = landscape
                .filter { Math.abs(it.width.toFloat() / it.height - 16f / 9f) < 0.05f }
            // Area is capped at 1920×1080 = 2,073,600 px. If every candidate is larger, the
            // fallback takes the largest landscape size regardless of the cap.
            val candidates = closest169.ifEmpty { landscape }.filter { it.width.toLong() * it.height <= 1920L * 1080 }
            val pick = candidates.maxByOrNull { it.width.toLong() * it.height }
                       ?: landscape.maxByOrNull { it.width.toLong() * it.height }
                       ?: Size(1280, 720)
            return Pair(pick.width, pick.height)
        } else {
            // Only sizes with both sides >= 480px, closest to square first, then smallest area.
            val viable = sizes.filter { minOf(it.width, it.height) >= 480 }
            // Sizes are sorted by long/short ratio, then by area. Given 640×480 (1.333) and
            // 720×720 (1.0), the 720×720 size wins. Among several square sizes, the smallest one
            // is picked.
            val best = viable.sortedWith(compareBy<Size>(
                { maxOf(it.width, it.height).toDouble() / minOf(it.width, it.height) },
                { it.width.toLong() * it.height }
            )).firstOrNull()
            if (best != null) {
                return Pair(best.width, best.height)
            }
            val pick = sizes.maxByOrNull { it.width.toLong() * it.height } ?: Size(640, 480)
            return Pair(pick.width, pick.height)
        }
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // ── TextureView mount / resize
    // ─────────────────────────────────────────────────────────────────────────────

    /**
     * Mounts a TextureView inside a FrameLayout attached to the WebView's parent.
     * Non-fullscreen: an oval-clipped square of [sizeDp] at ([x], [y]) dp with zoom gestures.
     * [fullscreen] true → the view fills the parent behind a transparent WebView.
     */
    private fun mountTextureView(x: Int, y: Int, sizeDp: Int, fullscreen: Boolean) {
        val act = activity ?: return
        val density = act.resources.displayMetrics.density
        val dp = { v: Int -> (v * density).toInt() }
        viewSizePx  = dp(sizeDp)

        val circleOutline = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setOval(0, 0, view.width, view.height)
            }
        }

        // TextureView — non-opaque
        val tv = TextureView(act).apply {
            isOpaque = false
            if (!fullscreen) {
                outlineProvider = circleOutline
                clipToOutline   = true
            }
        }
        textureView = tv

        // Container FrameLayout
        val container = FrameLayout(act).apply {
            setBackgroundColor(Color.TRANSPARENT)
            // Both the container and the TextureView clip to the oval, so the circle shape also
            // holds after applyPreviewTransform scales the content past the view bounds.
            clipChildren = true
            if (!fullscreen) {
                outlineProvider = circleOutline
                clipToOutline   = true
            }
        }

        previewContainer = container

        // Falls back to the decor view when the WebView's parent is not a ViewGroup.
        val parent  = (bridge.webView.parent as? ViewGroup) ?: (act.window.decorView as ViewGroup)

        if (fullscreen) {
            // TextureView fills the entire container
            container.addView(tv, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT))
            // Container goes behind the WebView and fills the parent
            parent.addView(container, 0, FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT))
            // Make the WebView background transparent so the camera shows through it
            savedWebViewBackground = bridge.webView.background
            bridge.webView.setBackgroundColor(Color.TRANSPARENT)
            // The container was inserted at index 0. This keeps the WebView above it so web
            // content stays interactive.
            bridge.webView.bringToFront()
        } else {
            // TextureView: fills full container and clips to circle via outline
            container.addView(tv, FrameLayout.LayoutParams(viewSizePx, viewSizePx))
            attachZoomGestures(container)
            parent.addView(container, FrameLayout.LayoutParams(viewSizePx, viewSizePx).apply {
                leftMargin = dp(x); topMargin = dp(y)
            })
        }

        Log.d(TAG, "TextureView mounted: fullscreen=$fullscreen, size=${viewSizePx}px at (${dp(x)},${dp(y)})")
    }

    /**
     * Pinch to zoom, double tap to reset, and one-finger vertical drag to zoom.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun attachZoomGestures(view: View) {
        val act = activity ?: return
        val scaleDetector = ScaleGestureDetector(act, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(d: ScaleGestureDetector): Boolean {
                applyZoom(d.scaleFactor * currentZoom)
                return true
            }

            override fun onScaleBegin(d: ScaleGestureDetector): Boolean {
                zoomAnimator?.cancel()
                return true
            }
        })
        val tapDetector = GestureDetector(act, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDoubleTap(e: MotionEvent): Boolean {
                animateZoomTo(1f)
                return true
            }
        })
        var lastY = 0f
        var dragging = false
        view.setOnTouchListener { _, event ->
            scaleDetector.onTouchEvent(event)
            tapDetector.onTouchEvent(event)
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    zoomAnimator?.cancel()
                    lastY = event.y
                    dragging = true
                }
                MotionEvent.ACTION_MOVE -> {
                    if (dragging && event.pointerCount == 1 && !scaleDetector.isInProgress) {
                        val dy = lastY - event.y
                        lastY = event.y
                        // Drag over the full view height changes zoom by this amount
                        val sensitivity = (maxZoom - 1f).coerceIn(0.5f, 4f)
                        if (viewSizePx > 0 && dy != 0f) {
                            // Dragging up (positive dy) zooms in. For example, with maxZoom 8 the
                            // sensitivity caps at 4, so a drag over the whole view height adds 4×
                            // zoom. With maxZoom 1.2 the sensitivity is floored at 0.5.
                            applyZoom(dy / viewSizePx * sensitivity + currentZoom)
                        }
                    }
                }
                // A second finger ends the drag until the next ACTION_DOWN, so a pinch does not
                // also count as a vertical drag.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN -> dragging = false
            }
            true
        }
    }

    /**
     * Stretches the TextureView content by the camera aspect ratio (long / short edge)
     * around the view centre: vertically in portrait rotations (0/180),
     * horizontally in landscape rotations.
     */
    private fun applyPreviewTransform() {
        if (isFullscreen) return   // fullscreen handled by CameraGlRenderer.setCover

        val tv = textureView ?: return
        if (videoW <= 0 || videoH <= 0) return

        val imgLong  = maxOf(videoW, videoH).toFloat()   // long edge of camera frame
        val imgShort = minOf(videoW, videoH).toFloat()   // short edge

        val rot = activity?.windowManager?.defaultDisplay?.rotation ?: Surface.ROTATION_0
        val isPortrait = rot == Surface.ROTATION_0 || rot == Surface.ROTATION_180
        val w  = viewSizePx.toFloat()
        val h  = viewSizePx.toFloat()
        if (w <= 0f || h <= 0f) return

        val cx = w / 2f
        val cy = h / 2f
        val mat = Matrix()
        if (isPortrait) {
            // The view is square, so content is stretched by long/short edge about the centre. A
            // 640×480 frame gives a vertical scale of 1.333, and the overflow is cut by the oval
            // outline.
            mat.setScale(1f, imgLong / imgShort, cx, cy)
        } else {
            mat.setScale(imgLong / imgShort, 1f, cx, cy)
        }

        tv.setTransform(mat)
    }

    /** Notifies JS of zoom range + current value. Called on open and after every zoom change. */
    private fun notifyZoom() {
        notifyListeners("zoomChanged", JSObject().put("zoom", currentZoom).put("max", maxZoom))
    }

    /**
     * Animates zoom from current value to [target] over 250 ms, then calls [applyZoom]
     * which also sends notifyZoom. Cancels any in-flight animation.
     */
    private fun animateZoomTo(target: Float) {
        zoomAnimator?.cancel()
        val from = currentZoom
        val to   = target.coerceIn(1f, maxZoom)
        // Differences under 0.01 are applied directly with no animation, still clamping and
        // notifying.
        if (abs(from - to) < 0.01f) { applyZoom(to); return }
        zoomAnimator = ValueAnimator.ofFloat(from, to).apply {
            duration     = 250L
            interpolator = DecelerateInterpolator()
            addUpdateListener { applyZoom(it.animatedValue as Float) }
            start()
        }
    }

    /**
     * Configures the GL renderer for the current camera size:
     *  - video dims → buffer size
     *  - fullscreen → cover mode with the display-oriented image size
     */
    private fun applyGlGeometry(renderer: CameraGlRenderer) {
        renderer.setBufferSize(videoW, videoH)
        if (isFullscreen) {
            val (bw, bh) = orientedImageSize()
            renderer.setCover(true, bw, bh)
        } else renderer.setCover(false, 0, 0)
    }

    /**
     * Returns the camera frame size `(w, h)` oriented to the current display rotation:
     * portrait for rotations 0/180, landscape otherwise.
     */
    private fun orientedImageSize(): Pair<Int, Int> {
        val rotation = activity?.windowManager?.defaultDisplay?.rotation
            ?: android.view.Surface.ROTATION_0
        val isPortrait = rotation == android.view.Surface.ROTATION_0 ||
                         rotation == android.view.Surface.ROTATION_180
        // For example, 1920×1080 gives (1080, 1920) in portrait and (1920, 1080) in landscape.
        return if (isPortrait) Pair(minOf(videoW, videoH), maxOf(videoW, videoH))
               else            Pair(maxOf(videoW, videoH), minOf(videoW, videoH))
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // ── Capture session
    // ─────────────────────────────────────────────────────────────────────────────

    /**
     * Starts a repeating-request preview session (no MediaRecorder output).
     * Waits until the TextureView has a SurfaceTexture.
     */
    private fun startPreviewCapture() {
        val camera = cameraDevice ?: return
        textureView ?: return
        // Recompute geometry against the current layout before frames arrive
        val renderer = glRenderer
        if (renderer != null) { applyGlGeometry(renderer) }
        applyPreviewTransform()
        withPreviewSurface { target ->
            createSession(camera, listOf(target)) { session ->
                captureSession = session
                val req = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
                req.addTarget(target)
                req.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
                applyZoomTo(req)
                session.setRepeatingRequest(req.build(), null, null)
                // This timestamp drives the warmup delay in startRecording. It is refreshed
                // whenever a preview session starts, including after each recording.
                previewFramesSinceMs = SystemClock.elapsedRealtime()
                Log.d(TAG, "Preview session started")
            }
        }
    }

    /**
     * Creates the recording session on the GL camera surface; the renderer forwards
     * frames to the MediaRecorder's input surface.
     * Waits until the TextureView surface is available.
     */
    private fun startRecordCapture() {
        val camera   = cameraDevice  ?: return
        val recorder = mediaRecorder ?: return
        withPreviewSurface { target ->
            createSession(camera, listOf(target)) { session ->
                // A recording stopped or discarded before its session was configured has already
                // released this recorder; the preview session made after it takes the camera.
                if (mediaRecorder !== recorder) return@createSession
                captureSession = session
                buildRepeatingRequest(session, target)
                // Wire encoder input surface to GL renderer then start
                glRenderer?.setEncoderSurface(recorder.surface)
                recorder.start()
                Log.d(TAG, "Recording started → ${outputFile?.name}")
                notifyListeners("recordingStarted", JSObject())
            }
        }
    }

    /**
     * Runs [onReady] with the GL renderer's camera surface once the TextureView's
     * SurfaceTexture is available.
     */
    private fun withPreviewSurface(onReady: (Surface) -> Unit) {
        val tv = textureView ?: return

        // Reuse the current camera surface while it is still valid
        val cached = cameraSurface?.takeIf { it.isValid }
        if (cached != null) { onReady.invoke(cached); return }

        val st = tv.surfaceTexture
        if (tv.isAvailable && st != null) {
            onReady.invoke(buildPreviewSurface(st))
        } else {
            tv.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
                    // The listener is cleared on first availability, so onReady runs only once for
                    // this wait.
                    tv.surfaceTextureListener = null
                    mainHandler.post { onReady.invoke(buildPreviewSurface(st)) }
                }
                // Returning true lets the TextureView release the SurfaceTexture itself.
                override fun onSurfaceTextureDestroyed(st: SurfaceTexture) = true
                override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
                override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {}
            }
        }
    }

    /**
     * Creates the GL renderer if needed, points it at [previewSt] and returns
     * the surface the camera should render into.
     */
    private fun buildPreviewSurface(previewSt: SurfaceTexture): Surface {
        // Only one renderer exists per mount. It is created with the sizes current at that moment,
        // and applyGlGeometry below refreshes them on reuse.
        val renderer = glRenderer ?: CameraGlRenderer(videoW, videoH).also { r ->
            glRenderer = r
        }
        renderer.setOnFirstFrame { mainHandler.post { notifyListeners("previewStarted", JSObject()) } }
        applyGlGeometry(renderer)
        renderer.setPreviewSurface(Surface(previewSt))
        val surface = renderer.getCameraSurface()
        // The camera surface is cached so withPreviewSurface, applyZoom and switchCamera all
        // target the same renderer input.
        cameraSurface = surface
        applyPreviewTransform()
        return surface
    }

    private fun setKeepScreenOn(on: Boolean) {
        val act = activity ?: return
        act.runOnUiThread {
            if (on) act.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            else act.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    private fun applyZoom(zoom: Float) {
        // Zoom state and the JS event are updated even when the camera or session is not ready
        // yet. The crop is then applied by the next request built through applyZoomTo.
        currentZoom = zoom.coerceIn(1f, maxZoom)
        notifyZoom()
        val camera  = cameraDevice  ?: return
        val session = captureSession ?: return
        val surface = cameraSurface ?: return
        // A repeating request replaces the previous one entirely. AF mode, the fixed FPS range and
        // stabilisation are therefore set again here, matching buildRepeatingRequest while
        // recording and startPreviewCapture otherwise.
        runCatching {
            val builder = camera.createCaptureRequest(
                if (isRecording) CameraDevice.TEMPLATE_RECORD else CameraDevice.TEMPLATE_PREVIEW)
            builder.addTarget(surface)
            builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
            if (isRecording) {
                builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, Range(VIDEO_FPS, VIDEO_FPS))
                if (supportsVideoStabilization()) {
                    builder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
                        CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_ON)
                }
            }
            applyZoomTo(builder)
            session.setRepeatingRequest(builder.build(), null, null)
        }.onFailure { Log.w(TAG, "applyZoom failed: ${it.message}") }
    }

    private fun supportsVideoStabilization(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false
        return try {
            val chars = cameraManager?.getCameraCharacteristics(currentCameraId)
            chars?.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES)
                ?.contains(CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_ON) == true
        } catch (e: NoSuchFieldError) {
            false
        }
        // Other exceptions propagate to the caller.
    }

    /** Crop region for SCALER_CROP_REGION. Null = no crop (zoom = 1×). */
    private fun cropRegionForZoom(): Rect? {
        // Near 1× no crop key is set at all, so the request keeps the template's default
        // full-sensor region.
        if (currentZoom <= 1.001f) return null
        val mgr    = cameraManager ?: return null
        val chars  = mgr.getCameraCharacteristics(currentCameraId) ?: return null
        val active = chars.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE) ?: return null
        // The crop is centred on the active array. For example, a 4000×3000 array at zoom 2 gives
        // a 2000×1500 crop at left 1000, top 750.
        val cropW  = (active.width()  / currentZoom).toInt()
        val cropH  = (active.height() / currentZoom).toInt()
        val left   = (active.width()  - cropW) / 2
        val top    = (active.height() - cropH) / 2
        return Rect(left, top, left + cropW, top + cropH)
    }

    /** Applies the zoom crop region to [builder], if any. */
    private fun applyZoomTo(builder: CaptureRequest.Builder) {
        cropRegionForZoom()?.let { builder.set(CaptureRequest.SCALER_CROP_REGION, it) }
    }

    /**
     * Opens a CameraCaptureSession for the given device.
     * API 28+ uses the SessionConfiguration executor overload.
     * Older APIs fall back to the deprecated List<Surface> overload with callbacks on [mainHandler].
     */
    @Suppress("DEPRECATION")
    private fun createSession(device: CameraDevice, surfaces: List<Surface>, onConfigured: (CameraCaptureSession) -> Unit) {
        val stateCb = object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(s: CameraCaptureSession) { onConfigured.invoke(s) }
            override fun onConfigureFailed(s: CameraCaptureSession) {
                Log.e(TAG, "Session configure failed")
                notifyListeners("error", JSObject().put("message", "Session configure failed"))
            }
        }
        // On API 28+ session callbacks run on the single cameraExecutor thread, so onConfigured
        // bodies here run off the main thread. Older APIs run them on mainHandler.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val outputs = surfaces.map { OutputConfiguration(it) }
            val config  = SessionConfiguration(SessionConfiguration.SESSION_REGULAR, outputs, cameraExecutor, stateCb)
            device.createCaptureSession(config)
        } else {
            device.createCaptureSession(surfaces, stateCb, mainHandler)
        }
    }

    private fun buildRepeatingRequest(session: CameraCaptureSession, surface: Surface) {
        val camera  = cameraDevice ?: return
        val builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
        builder.addTarget(surface)
        // Continuous-video AF and a fixed FPS range for recording.
        builder.set(CaptureRequest.CONTROL_AF_MODE,            CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
        builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, Range(VIDEO_FPS, VIDEO_FPS))
        if (supportsVideoStabilization()) {
            builder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
                CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_ON)
        }
        applyZoomTo(builder)
        session.setRepeatingRequest(builder.build(), null, null)
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // ── MediaRecorder setup
    // ─────────────────────────────────────────────────────────────────────────────

    private fun prepareMediaRecorder() {
        mediaRecorder?.release()
        mediaRecorder = null

        val dir = context.cacheDir
        val file = File(dir, "circle_${System.currentTimeMillis()}.mp4")
        outputFile = file

        val mr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()
        // MediaRecorder requires this call order: sources, then output format, then encoders and
        // their parameters, then the output file, and prepare() last.
        mr.setAudioSource(MediaRecorder.AudioSource.MIC)
        mr.setVideoSource(MediaRecorder.VideoSource.SURFACE)
        mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        mr.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
        mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        mr.setVideoSize(recordW, recordH)
        mr.setVideoFrameRate(VIDEO_FPS)
        mr.setVideoEncodingBitRate(VIDEO_BITRATE)
        mr.setAudioChannels(1)
        mr.setAudioEncodingBitRate(AUDIO_BITRATE)
        mr.setAudioSamplingRate(AUDIO_SAMPLE_RATE)
        mr.setOrientationHint(0)  // No rotation hint
        mr.setMaxDuration(MAX_DURATION_MS)
        mr.setOnInfoListener { _, what, _ ->
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                // This stops the recorder and the timer. isRecording and the capture session stay
                // as they are until stopRecording or discardRecording runs. The second stop()
                // there is inside runCatching.
                runCatching { mediaRecorder?.stop() }
                stopTimer()
                notifyListeners("maxDurationReached", JSObject())
            }
        }
        mr.setOutputFile(file.absolutePath)
        try { mr.prepare() } catch (e: Exception) { mr.release(); throw e }
        // The field is assigned only after prepare() succeeds; a recorder that fails to prepare
        // is released above.
        mediaRecorder = mr
        Log.d(TAG, "MediaRecorder prepared → ${file.name} (hint=0°)")
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // ── Timer
    // ─────────────────────────────────────────────────────────────────────────────

    private fun startTimer() {
        stopTimer()
        val runnable = object : Runnable {
            override fun run() {
                if (!isRecording) return
                // Ticks every 500 ms but reports whole seconds, so each value is usually sent
                // twice. For example, at 1700 ms the value is 1. The loop ends on its own once
                // isRecording is false.
                val secs = ((SystemClock.elapsedRealtime() - recordStartMs) / 1000).toInt()
                notifyListeners("timerTick", JSObject().put("seconds", secs))
                mainHandler.postDelayed(this, 500)
            }
        }
        timerRunnable = runnable
        mainHandler.postDelayed(runnable, 500)
    }

    private fun stopTimer() {
        timerRunnable?.let { mainHandler.removeCallbacks(it) }
        timerRunnable = null
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // ── Cleanup
    // ─────────────────────────────────────────────────────────────────────────────

    private fun stopRecordInternal() {
        // This is a no-op when not recording, so releaseAll, discardRecording and stopRecording
        // can all call it without extra checks.
        if (!isRecording) return
        runCatching { captureSession?.stopRepeating() }
        runCatching { captureSession?.abortCaptures() }
        // Order matters: repeating frames stop and the renderer is detached from the encoder
        // surface before recorder.stop(), so nothing is drawn into a surface whose recorder is
        // stopping. Each step is wrapped because stop() throws when no valid data was recorded,
        // and cleanup must still reach release() and the flag reset.
        runCatching { glRenderer?.setEncoderSurface(null) }
        runCatching { mediaRecorder?.stop() }
        runCatching { mediaRecorder?.release() }
        mediaRecorder = null
        isRecording   = false
        setKeepScreenOn(false)
        Log.d(TAG, "Recording stopped → ${outputFile?.length()} bytes")
    }

    private fun releaseAll() {
        stopTimer()
        stopRecordInternal()
        setKeepScreenOn(false)
        runCatching { captureSession?.close() }
        captureSession = null
        runCatching { cameraDevice?.close() }
        cameraDevice = null
        isPreviewing = false
        // The view and renderer are torn down on the main thread. The camera above is closed on
        // the calling thread. A preview mounted before the teardown runs (startPreview right after
        // stopPreview) keeps its own container, texture view, mode and background.
        val released = previewContainer
        mainHandler.post {
            released?.let { container ->
                (container.parent as? ViewGroup)?.removeView(container)
            }
            runCatching { glRenderer?.release() }
            glRenderer = null
            cameraSurface = null
            if (previewContainer !== released) return@post
            // In fullscreen the saved background is restored even when it was null, which clears
            // the transparent colour set on mount.
            if (savedWebViewBackground != null || isFullscreen) {
                bridge.webView.background = savedWebViewBackground
            }
            savedWebViewBackground = null
            isFullscreen = false
            textureView = null
            previewContainer = null
        }
    }

}
