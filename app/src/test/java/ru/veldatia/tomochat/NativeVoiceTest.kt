/*
 * Tests the native voice-message player: base64 and file playback with a media notification, pause
 * and resume, a replaced clip, a remote clip that stalls mid-stream, audio-focus loss, and
 * proximity-driven routing to the earpiece. Each test starts a host that reports a speaker and an
 * earpiece, and listens for the player's four events. It uses the shadowed AudioTrack for playback
 * and a shadowed proximity sensor whose readings the test sends. Playback runs off the test
 * thread, so the helpers poll the host until the expected events appear; after each test the
 * activity is paused so the player is released.
 */
package ru.veldatia.tomochat

import android.app.Notification
import android.app.NotificationManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.veldatia.tomochat.start.Host
import ru.veldatia.tomochat.start.RecordingWebView
import ru.veldatia.tomochat.start.toneWav
import ru.veldatia.tomochat.stubs.PlayingAudioTrack
import ru.veldatia.tomochat.stubs.ProximitySensor
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class, ProximitySensor::class, PlayingAudioTrack::class])
class NativeVoiceTest {
    private lateinit var host: Host
    /**
     * Both are getters, so they re-read the current test's host instead of capturing one at
     * construction.
     */
    private val audio get() = host.activity.getSystemService(AudioManager::class.java)
    private val notifications get() = shadowOf(host.activity.getSystemService(NotificationManager::class.java)).allNotifications

    @Before
    fun start() {
        host = Host {}.start()
        // Only a speaker and an earpiece are reported, so proximity routing is in play; the
        // headset test replaces this list.
        host.step("devices speaker earpiece")
        listOf("stateChanged", "progress", "ended", "proximityChanged").forEach { host.listen("NativeVoice", it) }
    }

    /** Pausing the app releases the player and its media session, whose id is unique per process. */
    @After
    fun pause() {
        host.controller.pause()
        host.pump(20)
    }

    private fun waitFor(event: String, data: String = "{}", count: Int = 1) {
        val until = System.currentTimeMillis() + 10_000
        // Polls for up to 10 seconds, then asserts the exact count, so too many matching events
        // fail as surely as too few.
        while (seen(event, data) < count && System.currentTimeMillis() < until) host.pump(10)
        assertEquals("$event $data", count, seen(event, data))
    }

    /** Runs the main looper's clock on by [ms], then reads what came back. */
    private fun idle(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        host.pump(5)
    }

    /**
     * The payload is compared as its JSON text, so the expected string has to match key order and
     * spacing exactly.
     */
    private fun seen(event: String, data: String) = host.events.count { it.first == event && it.second.toString() == data }

    private fun states() = host.events.filter { it.first == "NativeVoice.stateChanged" }.map { it.second.getString("state") }

    private fun playFile(ms: Int) {
        // Writes a WAV tone of the given length into the cache; a null message means playFile
        // accepted it.
        val clip = File(host.activity.cacheDir, "clip$ms.wav").apply { writeBytes(toneWav(ms)) }
        assertEquals(null, host.call("NativeVoice", "playFile", JSONObject().put("filePath", clip.path).put("mimeType", "audio/wav"))!!.message)
    }

    @Test
    fun playsABase64ClipWithItsNotificationToTheEnd() {
        // play without base64 is rejected before any playback starts.
        assertEquals("base64 required", host.call("NativeVoice", "play")!!.message)
        // The step writes a 600 ms WAV, sends it as base64 through play, and passes a sender name
        // that must show as the notification text.
        host.step("wav 600 ${host.activity.cacheDir}/in.wav NativeVoice.play {\"mimeType\":\"audio/wav\",\"senderName\":\"Anna\"}")
        waitFor("NativeVoice.stateChanged", """{"state":"playing"}""")
        assertEquals("Anna", notifications.single().extras.getCharSequence(Notification.EXTRA_TEXT))
        waitFor("NativeVoice.ended")
        val names = host.events.map { it.first }
        assertTrue(names.contains("NativeVoice.progress"))
        // Progress events come during playback, but the last two events are the stop and then
        // `ended`, and the clip reports only playing and stopped.
        assertEquals(listOf("NativeVoice.stateChanged", "NativeVoice.ended"), names.takeLast(2))
        assertEquals(listOf("playing", "stopped"), states())
        // The notification is removed once the clip ends.
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun eachClipReportsPlayingOnceAndAReplacedClipNeverEnds() {
        playFile(2000)
        host.call("NativeVoice", "pause")
        host.pump(300)
        // The number of playing states before resume is counted so the wait expects exactly one
        // more.
        val before = seen("NativeVoice.stateChanged", """{"state":"playing"}""")
        host.call("NativeVoice", "resume")
        waitFor("NativeVoice.stateChanged", """{"state":"playing"}""", before + 1)
        playFile(300)
        waitFor("NativeVoice.ended")
        host.pump(300)
        // Pause, resume and the new clip each report playing once; the replaced 2000 ms clip never
        // reaches stopped or ended on its own, so only the 300 ms clip ends.
        assertEquals(listOf("paused", "playing", "playing", "stopped"), states().dropWhile { it != "paused" })
        assertEquals(1, seen("NativeVoice.ended", "{}"))
    }

    @Test
    fun aRemoteClipThatBuffersMidPlaybackKeepsReportingProgress() {
        val wav = toneWav(9000)
        val stalled = CountDownLatch(1)
        // The handler sends a full Content-Length but writes only a third of the tone, then blocks
        // on the latch, so the player runs out of data mid-clip.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                exchange.sendResponseHeaders(200, wav.size.toLong())
                exchange.responseBody.write(wav, 0, wav.size / 3)
                exchange.responseBody.flush()
                stalled.await()
                exchange.responseBody.write(wav, wav.size / 3, wav.size - wav.size / 3)
                exchange.close()
            }
            start()
        }
        try {
            host.call("NativeVoice", "playFile", JSONObject().put("filePath", "http://127.0.0.1:${server.address.port}/clip.wav").put("mimeType", "audio/wav"))
            waitFor("NativeVoice.stateChanged", """{"state":"playing"}""")
            // Plays the third it has, then buffers: the progress stops.
            var reported = -1
            // Pumps until a 300 ms window passes with no new events, which means progress has
            // stopped while the player buffers.
            while (reported != host.events.size) { reported = host.events.size; host.pump(300) }
            stalled.countDown()
            host.pump(300)
            // Events are cleared after the rest of the data is released, so any progress seen next
            // must come after the stall.
            host.events.clear()
            host.pump(300)
            assertTrue(host.events.any { it.first == "NativeVoice.progress" })
        } finally {
            // Counting down again in finally frees the handler thread if an assertion failed
            // before the release, so stop(0) does not hang.
            stalled.countDown()
            server.stop(0)
        }
    }

    @Test
    fun aPermanentFocusLossPausesAndResumeAsksForFocusAgain() {
        playFile(3000)
        waitFor("NativeVoice.stateChanged", """{"state":"playing"}""")
        // The focus request made at playback is kept to compare against the one made on resume.
        val granted = shadowOf(audio).lastAudioFocusRequest
        granted.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
        waitFor("NativeVoice.stateChanged", """{"state":"paused"}""")
        host.call("NativeVoice", "resume")
        host.pump(20)
        // After a permanent loss the old request is not reused; resume asks for focus again with a
        // new request.
        assertNotSame(granted, shadowOf(audio).lastAudioFocusRequest)
    }

    @Test
    fun proximityRoutesToTheEarpieceAfterTheDebounceAndBackOnFarOrStop() {
        playFile(3000)
        waitFor("NativeVoice.stateChanged", """{"state":"playing"}""")
        ProximitySensor.send(host.activity, 0f)
        host.pump(5)
        waitFor("NativeVoice.proximityChanged", """{"isNear":true}""")
        // The near event is sent at once, but routing waits out the debounce, so the speaker stays
        // active until the looper runs on.
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.communicationDevice!!.type)
        idle(60)
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, audio.communicationDevice!!.type)
        // The earpiece route comes with communication mode, which is dropped back to normal when
        // routing returns to the speaker.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        // A burst: only its last reading routes; the same reading again is no new event.
        ProximitySensor.send(host.activity, 5f)
        ProximitySensor.send(host.activity, 0f)
        ProximitySensor.send(host.activity, 0f)
        idle(60)
        // The far reading inside the burst never routed, because the later near readings replaced
        // it within the debounce.
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, audio.communicationDevice!!.type)
        assertEquals(2, seen("NativeVoice.proximityChanged", """{"isNear":true}"""))
        ProximitySensor.send(host.activity, 5f)
        idle(60)
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.communicationDevice!!.type)
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        ProximitySensor.send(host.activity, 0f)
        host.call("NativeVoice", "stop")
        host.pump(20)
        assertEquals(3, seen("NativeVoice.proximityChanged", """{"isNear":false}"""))
        // Stopping playback clears the communication device, even though the last reading was
        // near.
        assertEquals(null, audio.communicationDevice)
    }

    @Test
    fun withAHeadsetProximityIsIgnored() {
        // With a headset reported, proximity readings produce no event and no change of mode.
        host.step("devices speaker earpiece headset")
        playFile(1000)
        waitFor("NativeVoice.stateChanged", """{"state":"playing"}""")
        ProximitySensor.send(host.activity, 0f)
        idle(60)
        assertEquals(0, host.events.count { it.first == "NativeVoice.proximityChanged" })
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
    }
}
