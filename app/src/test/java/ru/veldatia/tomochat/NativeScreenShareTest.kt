/*
 * Drives the native screen-share plugin through its whole life: start asks for capture consent and
 * holds the call until the consent activity answers. It then connects a LiveKit room with the
 * given token, publishes the screen, and posts a notification. Scripted host steps stand in for
 * the consent result and for the system stopping the capture, and the shadowed LiveKit classes
 * record the rooms that were created. The tests check that only one start runs at a time, that
 * stop and a system stop both release the room, and that only the system stop emits an event.
 */
package ru.veldatia.tomochat

import android.app.NotificationManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.veldatia.tomochat.start.Host
import ru.veldatia.tomochat.start.RecordingWebView
import ru.veldatia.tomochat.stubs.LiveKitFactory
import ru.veldatia.tomochat.stubs.LiveKitParticipant
import ru.veldatia.tomochat.stubs.LiveKitRoom

@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [RecordingWebView::class, LiveKitFactory::class, LiveKitRoom::class, LiveKitParticipant::class],
    instrumentedPackages = ["io.livekit.android"],
)
class NativeScreenShareTest {
    private val lines = mutableListOf<String>()
    /**
     * JUnit builds a new instance for each test, so every test gets a fresh host; the host's
     * resolve and reject lines collect in `lines`.
     */
    private val host = Host { lines += it }.start()
    private val args = JSONObject("""{"url":"ws://127.0.0.1:7880","token":"share-token"}""")

    /**
     * A null result means the call was still pending when the host stopped waiting, which is how a
     * start that is waiting for consent looks.
     */
    private fun start(options: JSONObject = args) = host.call("NativeScreenShare", "start", options, 300)

    @Test
    fun consentGivenSharesTheScreenUntilTheUserStopsTheCapture() {
        host.listen("NativeScreenShare", "stopped")
        assertNull(start())
        // The consent request is launched for a result from a system UI activity, and the call
        // stays pending until that result arrives.
        val consent = shadowOf(host.activity).peekNextStartedActivityForResult()
        assertEquals("com.android.systemui", consent.intent.component!!.packageName)
        // Answering the consent with OK resolves the held start with an empty object.
        host.step("result ok")
        assertTrue("resolve {}" in lines)
        val room = LiveKitFactory.rooms(host.activity).single()
        assertEquals("share-token", room.token)
        // A non-null `sharing` shows the participant began publishing the screen.
        assertNotNull(room.participant.sharing)
        val manager = host.activity.getSystemService(NotificationManager::class.java)
        assertEquals(7406, manager.activeNotifications.single().id)
        // A start while a share is running is rejected at once, not held.
        assertEquals("Демонстрация экрана уже включена", start()!!.message)
        // When the system ends the capture, the plugin emits `stopped`, releases the room and
        // removes its notification.
        host.step("capture stopped")
        assertEquals("NativeScreenShare.stopped", host.events.single().first)
        assertTrue(room.released)
        assertEquals(0, manager.activeNotifications.size)
    }

    @Test
    fun stopWhileSharingReleasesTheRoomWithoutAStoppedEvent() {
        host.listen("NativeScreenShare", "stopped")
        assertNull(start())
        host.step("result ok")
        // An explicit stop resolves and releases the room, but emits no `stopped` event, since the
        // caller already knows.
        assertTrue(host.call("NativeScreenShare", "stop")!!.resolved)
        val room = LiveKitFactory.rooms(host.activity).single()
        assertTrue(room.released)
        assertNull(room.participant.sharing)
        assertTrue(host.events.isEmpty())
        // After stop a new start is accepted and waits for consent again.
        assertNull(start())
    }

    @Test
    fun startRejectsMissingArgumentsAndASecondStartWhileOneWaits() {
        // A missing token and a blank token are rejected with the same message as an access
        // failure.
        assertEquals("Не удалось получить доступ к демонстрации экрана", start(JSONObject().put("url", "ws://127.0.0.1:7880"))!!.message)
        assertEquals("Не удалось получить доступ к демонстрации экрана", start(JSONObject(args.toString()).put("token", " "))!!.message)
        assertNull(start())
        // While the first start waits for consent, a second start is rejected instead of asking
        // for consent twice.
        assertEquals("Запуск демонстрации экрана уже выполняется", start()!!.message)
    }

    @Test
    fun declinedConsentRejectsAndANewStartIsAccepted() {
        assertNull(start())
        host.step("result cancel")
        // A declined consent rejects the held call and clears the waiting state, so the next start
        // is held again rather than refused.
        assertTrue("reject Доступ к демонстрации экрана не предоставлен" in lines)
        assertNull(start())
    }
}
