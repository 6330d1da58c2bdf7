/*
 * Tests the voice-recording plugin: the microphone permission gate, starting and stopping a
 * recording into the cache, reading the file back as base64 with path checks, cancelling, and the
 * amplitude ticks it emits while recording. The shadowed MediaRecorder copies a prepared 300-byte
 * source file as its output and reports a settable peak level. Each test resets both and starts a
 * fresh host before it runs.
 */
package ru.veldatia.tomochat

import android.Manifest
import android.os.Looper
import android.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.veldatia.tomochat.start.Host
import ru.veldatia.tomochat.start.RecordingWebView
import ru.veldatia.tomochat.stubs.RecordingMediaRecorder
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class, RecordingMediaRecorder::class])
class NativeVoiceRecorderTest {
    private lateinit var host: Host

    @Before
    fun start() {
        host = Host {}.start()
        // Whatever the recorder writes is a copy of this file, so the expected size is 300 and the
        // bytes read back must equal it.
        RecordingMediaRecorder.source = File.createTempFile("mic", ".m4a").apply { writeBytes(ByteArray(300) { it.toByte() }) }
        RecordingMediaRecorder.level = 0
        host.listen("NativeVoiceRecorder", "amplitudeTick")
    }

    private fun call(method: String, options: JSONObject = JSONObject()) = host.call("NativeVoiceRecorder", method, options)!!

    @Test
    fun recordsAfterPermissionAndHandsTheFileOut() {
        // Without the permission, start is refused, and stop without a recording answers "Not
        // recording".
        assertEquals("Microphone permission not granted", call("startRecording").message)
        assertEquals("Not recording", call("stopRecording").message)
        // The request stays pending until the permission is granted, so within the wait the call
        // yields no Answer.
        assertEquals(null, host.call("NativeVoiceRecorder", "requestPermissions", JSONObject(), 100))
        host.step("grant android.permission.RECORD_AUDIO")
        assertEquals("granted", call("requestPermissions").data.getString("microphone"))

        call("startRecording")
        // Pumping lets time pass so the reported duration is above zero.
        host.pump(200)
        val stopped = call("stopRecording").data
        assertEquals(300, stopped.getInt("fileSize"))
        assertEquals("audio/mp4", stopped.getString("mimeType"))
        assertEquals(true, stopped.getLong("durationMs") > 0)
        val read = call("readFile", JSONObject().put("path", stopped.getString("filePath"))).data
        assertArrayEquals(RecordingMediaRecorder.source!!.readBytes(), Base64.decode(read.getString("base64"), 0))
        // A path that climbs out of the cache through ".." is refused even though it names the
        // real recording file.
        val outside = "${host.activity.cacheDir}/../" + File(stopped.getString("filePath")).name
        assertEquals("Invalid path", call("readFile", JSONObject().put("path", outside)).message)

        call("startRecording")
        // Start creates exactly one "voice_" file in the cache; cancel must delete it, and leave
        // no recording behind for stop.
        val file = host.activity.cacheDir.listFiles()!!.single { it.name.startsWith("voice_") }
        call("cancelRecording")
        assertFalse(file.exists())
        assertEquals("Not recording", call("stopRecording").message)
    }

    @Test
    fun amplitudeTicksOnALogScale() {
        shadowOf(host.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        call("startRecording")
        for (peak in listOf(181, 32767)) {
            RecordingMediaRecorder.level = peak
            // Each 100 ms of looper time lets an amplitude tick fire with the current peak.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            host.pump(5)
        }
        call("cancelRecording")
        val levels = host.events.map { it.second.getDouble("level") }
        // The first tick comes before any peak is set, so it reports 0.0.
        assertEquals(0.0, levels.first(), 0.0)
        // 181 squared is 32761, almost 32767, so on a log scale against that maximum a peak of 181
        // lands at one half.
        assertEquals(0.5, levels.first { it > 0 }, 0.001)
        // The largest peak maps to exactly 1.0.
        assertEquals(1.0, levels.last(), 0.0)
    }
}
