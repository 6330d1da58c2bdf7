/*
 * Registers fake cameras with Robolectric's camera manager and prints what the app did with them:
 * its preview TextureViews, the repeating capture request and the last stopped recorder stub.
 * cameraSteps returns false for any word it doesn't know, so Host goes on to the next job's steps.
 * The `surface` and `views` lines both find previews through textureViews, which walks the whole
 * window's view tree.
 */
package ru.veldatia.tomochat.start

import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.util.Size
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import org.json.JSONObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.StreamConfigurationMapBuilder
import ru.veldatia.tomochat.stubs.RecordingCaptureSession
import ru.veldatia.tomochat.stubs.RecordingMediaRecorder
import java.io.File

/**
 * The camera jobs' start lines:
 * `camera <id> front|back <max zoom> <WxH>...` adds a camera (active array 4000x3000, sensor at 270° front, 90° back);
 * `surface` hands each preview TextureView its SurfaceTexture as the window would;
 * `views` prints the preview views; `request` the camera's repeating request; `recorder` the last stopped recorder;
 * `read <Plugin>` calls Plugin.readFile on the last recording.
 */
fun cameraSteps(host: Host, word: String, rest: String): Boolean {
    when (word) {
        "camera" -> addCamera(host, rest.split(' ').filter { it.isNotEmpty() })
        "surface" -> {
            // Lets the main looper run first, so preview views added by posted work are found and
            // have their sizes.
            host.pump(20)
            // Only views still lacking a SurfaceTexture get one, so a second `surface` line
            // doesn't replace a surface that was already handed out.
            val waiting = textureViews(host.activity.window.decorView).filter { it.surfaceTexture == null }
            if (waiting.isEmpty()) host.out("no view waits for a surface")
            for (tv in waiting) {
                // The buffer takes the view's size; a 1080x2400 view gets a 1080x2400 buffer.
                val st = SurfaceTexture(false).apply { setDefaultBufferSize(tv.width, tv.height) }
                tv.setSurfaceTexture(st)
                host.out("surface ${tv.width}x${tv.height}")
                // The listener is told the way the window would tell it, so the app's code waiting
                // for this surface starts.
                tv.surfaceTextureListener?.onSurfaceTextureAvailable(st, tv.width, tv.height)
            }
            // Gives the work the listener starts time to run before the next line.
            host.pump(50)
        }
        "views" -> {
            host.pump(20)
            val views = textureViews(host.activity.window.decorView)
            if (views.isEmpty()) host.out("no preview view")
            for (tv in views) {
                // The printed position, size and rounding belong to the view's parent.
                val box = tv.parent as View
                host.out("view at ${box.left},${box.top} size ${box.width}x${box.height}" +
                    (if (box.clipToOutline) " round" else " full") + (if (tv.isAvailable) " with surface" else ""))
            }
        }
        "request" -> host.out("request crop ${RecordingCaptureSession.repeating?.get(CaptureRequest.SCALER_CROP_REGION)}")
        "recorder" -> RecordingMediaRecorder.last?.let {
            // Only the file name is printed, so the output doesn't change with the cache
            // directory's path.
            host.out("recorder ${it.videoWidth}x${it.videoHeight} to ${File(it.outputPath).name}")
        } ?: host.out("no recorder stopped")
        "read" -> RecordingMediaRecorder.last?.let {
            host.out("readFile ${File(it.outputPath).name}")
            // rest is the plugin id, as in `read <Plugin>`.
            host.call(rest, "readFile", JSONObject().put("path", it.outputPath))
        } ?: host.out("no recorder stopped")
        else -> return false
    }
    return true
}

private fun addCamera(host: Host, args: List<String>) {
    // Argument order: id, facing, max zoom, then output sizes; `camera 1 back 8 1920x1080
    // 1280x720` adds camera 1 with two sizes.
    val front = args[1] == "front"
    val map = StreamConfigurationMapBuilder.newBuilder()
    args.drop(3).forEach { map.addOutputSize(Size.parseSize(it)) }
    val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
    Shadow.extract<ShadowCameraCharacteristics>(chars).apply {
        set(CameraCharacteristics.LENS_FACING,
            if (front) CameraCharacteristics.LENS_FACING_FRONT else CameraCharacteristics.LENS_FACING_BACK)
        set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, args[2].toFloat())
        set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4000, 3000))
        set(CameraCharacteristics.SENSOR_ORIENTATION, if (front) 270 else 90)
        set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build())
    }
    // After this the id is listed by the app's CameraManager with these characteristics.
    Shadow.extract<ShadowCameraManager>(host.activity.getSystemService(CameraManager::class.java)).addCamera(args[0], chars)
}

/**
 * Depth-first, in child order, so views print in layout order.
 */
private fun textureViews(view: View): List<TextureView> = when (view) {
    is TextureView -> listOf(view)
    is ViewGroup -> (0 until view.childCount).flatMap { textureViews(view.getChildAt(it)) }
    else -> emptyList()
}
