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

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class NativeScreenShareTest {
    private val lines = mutableListOf<String>()
    private val host = Host { lines += it }.start()
    private val args = JSONObject("""{"url":"ws://127.0.0.1:7880","token":"share-token"}""")

    private fun start(options: JSONObject = args) = host.call("NativeScreenShare", "start", options, 300)

    @Test
    fun consentGivenBuildsTheRoomAndStopRejectsTheWaitingStart() {
        assertNull(start())
        val consent = shadowOf(host.activity).peekNextStartedActivityForResult()
        assertEquals("com.android.systemui", consent.intent.component!!.packageName)
        host.step("result ok")
        // The notification is built before LiveKit.create, which needs WebRTC's native library.
        val manager = host.activity.getSystemService(NotificationManager::class.java)
        assertNotNull(manager.getNotificationChannel("voice_screen_share"))
        assertTrue(host.call("NativeScreenShare", "stop")!!.resolved)
        assertTrue("reject Запуск демонстрации экрана отменён" in lines)
    }

    @Test
    fun startRejectsMissingArgumentsAndASecondStartWhileOneWaits() {
        assertEquals("Не удалось получить доступ к демонстрации экрана", start(JSONObject().put("url", "ws://127.0.0.1:7880"))!!.message)
        assertEquals("Не удалось получить доступ к демонстрации экрана", start(JSONObject(args.toString()).put("token", " "))!!.message)
        assertNull(start())
        assertEquals("Запуск демонстрации экрана уже выполняется", start()!!.message)
    }

    @Test
    fun declinedConsentRejectsAndANewStartIsAccepted() {
        assertNull(start())
        host.step("result cancel")
        assertTrue("reject Доступ к демонстрации экрана не предоставлен" in lines)
        assertNull(start())
    }
}
