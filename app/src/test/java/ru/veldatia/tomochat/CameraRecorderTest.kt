/*
 * Drives the CameraRecorder and CircleRecorder plugins through a Host and mostly checks that both
 * behave alike. host() describes two cameras with the start's camera lines, and names the clip
 * that every recording yields with the record line. The surface step makes the preview's texture
 * available, after which the camera session can start. The tests cover the full round-video job,
 * size choice, the zoom crop, cache cleanup, the 300 ms warmup, and races between calls sent
 * together. RecordingMediaRecorder and RecordingCaptureSession expose what the plugins configured.
 */
package ru.veldatia.tomochat

import android.Manifest
import android.graphics.Rect
import android.hardware.camera2.CaptureRequest
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.veldatia.tomochat.start.Host
import ru.veldatia.tomochat.start.RecordingWebView
import ru.veldatia.tomochat.stubs.RecordingCaptureSession
import ru.veldatia.tomochat.stubs.RecordingMediaRecorder
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class, RecordingMediaRecorder::class, RecordingCaptureSession::class])
class CameraRecorderTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Collects every line the host prints; the permission answer is looked for here.
     */
    private val lines = mutableListOf<String>()
    /**
     * Lazy because the rule creates its folder only when the test starts, and newFile would fail
     * earlier. The clip's 300 bytes count 0 to 255, then 0 to 43.
     */
    private val clip by lazy { tmp.newFile("clip.mp4").apply { writeBytes(ByteArray(300) { it.toByte() }) } }

    /**
     * The front camera's sizes can be replaced; the size test passes a list with 4K and two square
     * sizes.
     */
    private fun host(front: String = "1920x1080 1280x720 640x480", granted: Boolean = true) = Host { lines += it }.start().apply {
        step("camera 0 back 8 1920x1080 1280x720 720x720 640x480")
        step("camera 1 front 4 $front")
        step("record $clip")
        // With granted false nothing is granted, so requestPermissions stays unanswered.
        if (granted) shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    }

    /**
     * Fails with the method and the plugin's message when the call was rejected; otherwise returns
     * the answer's data.
     */
    private fun Host.ok(plugin: String, method: String, options: String = "{}") =
        call(plugin, method, JSONObject(options))!!.also { assertTrue("$method: ${it.message}", it.resolved) }.data

    /** Makes the calls one after another without waiting for their answers, as the web layer may, then runs them. */
    private fun Host.send(plugin: String, vararg methods: String) {
        methods.forEach { call(plugin, it, timeoutMs = 0) }
        Thread.sleep(200)   // the plugin thread takes them all before the main thread runs
        pump(200)
    }

    private fun Host.preview(): View? = previewIn(activity.window.decorView)
    /**
     * The preview is the parent of the first TextureView found depth-first. null means no preview
     * is on screen.
     */
    private fun previewIn(v: View): View? = if (v is TextureView) v.parent as View
        else (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { previewIn(g.getChildAt(it)) } }

    /** The round-video job: permissions, preview, move, record, read back, stop. */
    private fun recordsARoundVideo(plugin: String) {
        val host = host(granted = false)
        // Without the permissions the call gets no answer within 200 ms, so call returns null.
        assertNull(host.call(plugin, "requestPermissions", timeoutMs = 200))
        // The grant step answers the pending request, and its resolve line is then among the
        // host's lines.
        host.step("grant ${Manifest.permission.CAMERA} ${Manifest.permission.RECORD_AUDIO}")
        assertTrue(lines.contains("""resolve {"camera":"granted","microphone":"granted"}"""))
        host.ok(plugin, "startPreview", """{"x":20,"y":100,"size":252}""")
        host.step("surface")
        host.ok(plugin, "updatePreviewPosition", """{"x":40,"y":300,"size":120}""")
        host.pump(50)
        // After updatePreviewPosition and a pump, the preview sits at left 40, top 300 with width
        // 120.
        host.preview()!!.let { assertEquals(listOf(40, 300, 120), listOf(it.left, it.top, it.width)) }
        // Before startRecording, stopRecording is rejected with this message.
        assertEquals("Not recording", host.call(plugin, "stopRecording")!!.message)
        host.ok(plugin, "startRecording")
        host.pump(500)
        val file = File(host.ok(plugin, "stopRecording").getString("filePath"))
        // Recordings land in the app's cache folder. Both sides are compared in canonical form.
        assertEquals(host.activity.cacheDir.canonicalFile, file.parentFile!!.canonicalFile)
        // readFile returns the clip's bytes unchanged, as Base64.
        assertEquals(Base64.encodeToString(clip.readBytes(), Base64.NO_WRAP),
            host.ok(plugin, "readFile", JSONObject().put("path", file.path).toString()).getString("base64"))
        assertEquals("environment", host.ok(plugin, "switchCamera").getString("facing"))
        host.ok(plugin, "stopPreview")
        host.pump(50)
        assertNull(host.preview())
    }

    @Test fun cameraRecorderRecordsARoundVideo() = recordsARoundVideo("CameraRecorder")

    @Test fun circleRecorderRecordsARoundVideo() = recordsARoundVideo("CircleRecorder")

    /**
     * Runs one full preview and record cycle and reports the video size the last media recorder
     * was set up with.
     */
    private fun recordedSize(host: Host, plugin: String, options: String): String {
        host.ok(plugin, "startPreview", options)
        host.step("surface")
        host.ok(plugin, "startRecording")
        host.ok(plugin, "stopRecording")
        host.ok(plugin, "stopPreview")
        return RecordingMediaRecorder.last!!.let { "${it.videoWidth}x${it.videoHeight}" }
    }

    @Test fun roundTakesTheSquarestSmallestSizeAndFullscreenThePortrait169UpTo1080p() {
        val host = host(front = "3840x2160 1920x1080 1280x720 960x960 720x720 640x480")
        // Of these sizes the round mode takes 720x720, the smaller of the two square sizes.
        assertEquals("720x720", recordedSize(host, "CameraRecorder", "{}"))
        assertEquals("720x720", recordedSize(host, "CircleRecorder", "{}"))
        // Fullscreen takes 1920x1080 rather than 3840x2160 and turns it to portrait.
        assertEquals("1080x1920", recordedSize(host, "CameraRecorder", """{"fullscreen":true}"""))
    }

    @Test fun zoomCropsTheActiveArrayAboutItsCentreWithinOneToMaxZoom() {
        val host = host()
        // Reads the crop from the last repeating request the capture session recorded.
        val crop = { RecordingCaptureSession.repeating!!.get(CaptureRequest.SCALER_CROP_REGION) }
        for (plugin in listOf("CameraRecorder", "CircleRecorder")) {
            host.ok(plugin, "startPreview")
            host.step("surface")
            host.ok(plugin, "setZoom", """{"zoom":2}""")
            // The active array is 4000x3000. Zoom 2 keeps the central 2000x1500, from x 1000 to
            // 3000 and y 750 to 2250.
            assertEquals(plugin, Rect(1000, 750, 3000, 2250), crop())
            host.ok(plugin, "setZoom", """{"zoom":9}""")
            // Zoom 9 is clamped. The 1000x750 crop is a quarter of each side, so the limit here is
            // 4x.
            assertEquals(plugin, Rect(1500, 1125, 2500, 1875), crop())
            // Zoom 0.5 is raised to 1x.
            host.ok(plugin, "setZoom", """{"zoom":0.5}""")
            // At 1x CameraRecorder sets no crop at all; CircleRecorder crops the whole array.
            assertEquals(plugin, if (plugin == "CameraRecorder") null else Rect(0, 0, 4000, 3000), crop())
            host.ok(plugin, "stopPreview")
        }
    }

    @Test fun startPreviewRemovesOnlyRecordingsOlderThanAnHour() {
        val host = host()
        for (plugin in listOf("CameraRecorder", "CircleRecorder")) {
            val now = System.currentTimeMillis()
            // 3,700,000 ms is just over an hour old and 3,500,000 ms just under. voice_1 is as old
            // as circle_1 but must remain.
            val old = File(host.activity.cacheDir, "circle_1.mp4").apply { writeText("x"); setLastModified(now - 3_700_000) }
            val recent = File(host.activity.cacheDir, "circle_2.mp4").apply { writeText("x"); setLastModified(now - 3_500_000) }
            val other = File(host.activity.cacheDir, "voice_1.mp4").apply { writeText("x"); setLastModified(now - 3_700_000) }
            host.ok(plugin, "startPreview")
            host.pump(50)
            assertFalse(plugin, old.exists())
            assertTrue(plugin, recent.exists() && other.exists())
            host.ok(plugin, "stopPreview")
        }
    }

    @Test fun cameraRecordingStartsNoSoonerThan300MsAfterThePreviewSessionBegan() {
        val host = host()
        host.ok("CameraRecorder", "startPreview")
        // Measures how long startRecording takes by SystemClock.
        val timed = { val t0 = SystemClock.elapsedRealtime(); host.ok("CameraRecorder", "startRecording"); SystemClock.elapsedRealtime() - t0 }
        // No preview session yet: the whole 300 ms.
        assertTrue(timed() >= 300)
        // Drops the first recording so the second start begins from no recording.
        host.ok("CameraRecorder", "discardRecording")
        host.step("surface")
        // 400 ms after the surface is past the 300 ms warmup, so the next start is not held back.
        host.pump(400)
        assertTrue(timed() < 100)
    }

    @Test fun startPreviewRightAfterStopPreviewShowsTheNewPreviewAlone() {
        val host = host()
        for (plugin in listOf("CameraRecorder", "CircleRecorder")) {
            host.ok(plugin, "startPreview")
            host.step("surface")
            // stopPreview and startPreview both reach the plugin before either one runs.
            host.send(plugin, "stopPreview", "startPreview")
            // The old preview (which has its surface) is gone; the new one waits for its surface.
            assertFalse(plugin, ((host.preview() as ViewGroup).getChildAt(0) as TextureView).isAvailable)
            host.step("surface")
            // The new preview still records normally.
            host.ok(plugin, "startRecording")
            host.ok(plugin, "stopRecording")
            host.ok(plugin, "stopPreview")
        }
    }

    /** startRecording and discardRecording at once, once the camera's warmup is over: nothing is left recording. */
    private fun discardsARecordingJustStarted(plugin: String) {
        val host = host()
        host.ok(plugin, "startPreview")
        host.step("surface")
        // Moves the main looper's clock past the 300 ms warmup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        host.send(plugin, "startRecording", "discardRecording")
        // After the discard, nothing is left recording.
        assertEquals("Not recording", host.call(plugin, "stopRecording")!!.message)
    }

    @Test fun cameraRecorderDiscardsARecordingJustStarted() = discardsARecordingJustStarted("CameraRecorder")

    @Test fun circleRecorderDiscardsARecordingJustStarted() = discardsARecordingJustStarted("CircleRecorder")

    /** stopRecording before the camera has configured the recording session: nothing throws on any thread. */
    private fun stopsBeforeTheRecordingSessionIsConfigured(plugin: String) {
        val host = host()
        host.ok(plugin, "startPreview")
        host.step("surface")
        // Collects exceptions thrown on any thread; the earlier handler is put back in finally.
        val crashes = mutableListOf<Throwable>()
        val before = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> synchronized(crashes) { crashes += e } }
        try {
            // The camera thread is held, as by a camera still configuring the session.
            val instance = host.activity.bridge.getPlugin(plugin).instance
            // cameraExecutor is private, so reflection reaches it.
            val camera = instance.javaClass.getDeclaredField("cameraExecutor").apply { isAccessible = true }.get(instance) as ExecutorService
            val configured = CountDownLatch(1)
            // This task blocks the camera executor until the latch opens, so camera work queued
            // after it waits.
            camera.execute { configured.await() }
            host.ok(plugin, "startRecording")
            // stopRecording is answered while the recording session is still unconfigured.
            host.ok(plugin, "stopRecording")
            // Opening the latch lets the held camera work run after the stop.
            configured.countDown()
            host.pump(200)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
        assertEquals(emptyList<Throwable>(), crashes)
        // The plugin still records after the race.
        host.ok(plugin, "startRecording")
        host.ok(plugin, "stopRecording")
    }

    @Test fun cameraRecorderStopsBeforeTheRecordingSessionIsConfigured() = stopsBeforeTheRecordingSessionIsConfigured("CameraRecorder")

    @Test fun circleRecorderStopsBeforeTheRecordingSessionIsConfigured() = stopsBeforeTheRecordingSessionIsConfigured("CircleRecorder")
}
