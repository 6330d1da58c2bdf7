/*
 * Starts the activity once and checks that its bridge has every plugin that the other tests call,
 * that overscroll is off, and that the keyboard inset starts at zero.
 */
package ru.veldatia.tomochat

import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.veldatia.tomochat.start.Host
import ru.veldatia.tomochat.start.RecordingWebView

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class MainActivityTest {
    @Test
    fun startBuildsTheBridgeWithEveryPluginAndNoOverscroll() {
        val host = Host {}.start()
        val bridge = host.activity.bridge
        // getPlugin returns null for a name that was never registered, so each missing plugin
        // fails with its own name as the message.
        for (name in listOf("NativeVoice", "NativeVoiceRecorder", "Share", "AppUpdater", "NotificationState",
                "MediaSaver", "HeicConverter", "KeyboardInset", "AudioRoute", "CircleRecorder", "CameraRecorder", "VoiceCall",
                "NativeScreenShare")) {
            assertNotNull(name, bridge.getPlugin(name))
        }
        assertEquals(WebView.OVER_SCROLL_NEVER, bridge.webView.overScrollMode)
        // No keyboard has been shown, so the plugin has to answer with a zero height instead of
        // rejecting before any inset arrives.
        assertEquals(0, host.call("KeyboardInset", "getInset")!!.data.getInt("height"))
    }
}
