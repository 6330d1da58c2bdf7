/*
 * Checks that the keyboard plugin reports the IME height in CSS pixels and emits its show and hide
 * events in order. It also checks that the WebView version decides where the system-bar insets are
 * applied. The tests run on a screen with a fixed density, so pixel values convert exactly. The
 * keyboard helper drives the IME height. The second test injects a navigation bar into the view
 * root's insets state and reads what reaches the decor view and the WebView.
 */
package ru.veldatia.tomochat

import android.view.InsetsSource
import android.view.InsetsState
import android.view.WindowInsets
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.veldatia.tomochat.start.Host
import ru.veldatia.tomochat.start.RecordingWebView
import ru.veldatia.tomochat.start.keyboard

/**
 * At 420dpi one dp is 2.625 px, which every pixel figure in this class relies on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class], qualifiers = "w411dp-h891dp-420dpi")
class KeyboardInsetTest {
    @Test
    fun keyboardHeightReachesTheWebLayerInCssPx() {
        val host = Host {}.start()
        // Every event has to be listened for before the keyboard moves, or the host records
        // nothing for it.
        for (event in listOf("inset", "imeWillShow", "imeDidShow", "imeWillHide", "imeDidHide")) host.listen("KeyboardInset", event)
        keyboard(host, 840)
        // 840 px divided by 2.625 px per dp gives 320 CSS px.
        assertEquals(320, host.call("KeyboardInset", "getInset")!!.data.getInt("height"))
        keyboard(host, 0)
        assertEquals(0, host.call("KeyboardInset", "getInset")!!.data.getInt("height"))
        // The "did" events carry no height, so optString falls back to "-"; each "will" event
        // carries the same height as the inset event that precedes it.
        assertEquals(listOf("inset 320", "imeWillShow 320", "imeDidShow -", "inset 0", "imeWillHide 0", "imeDidHide -"),
            host.events.map { "${it.first.substringAfter('.')} ${it.second.optString("height", "-")}" })
    }

    @Test
    fun webViewVersionDecidesWhereTheSystemBarInsetsGo() {
        // version to: the decor view's bottom padding, the WebView's bottom inset with the keyboard closed, then open
        for ((version, expected) in listOf("139.0.1" to listOf(126, 0, 0), "142.0.1" to listOf(0, 126, 0), "144.0.1" to listOf(0, 126, 126))) {
            // The version string handed to start becomes the WebView version that the activity
            // inspects.
            val host = Host {}.start(version)
            val decor = host.activity.window.decorView
            val seen = mutableListOf<Int>()
            // Each dispatch records the sum of the system-bar and IME bottom insets that reached
            // the WebView, so it shows whether the bars, the keyboard or both were passed through.
            host.activity.bridge.webView.setOnApplyWindowInsetsListener { _, insets ->
                seen += insets.getInsets(WindowInsets.Type.systemBars()).bottom + insets.getInsets(WindowInsets.Type.ime()).bottom
                insets
            }
            // A navigation bar of 48 dp, as the system reports it.
            val controller = decor.viewRootImpl.insetsController
            // A copy of the controller's current state, changed and then handed back through
            // onStateChanged, mimics the system reporting new insets.
            val state = InsetsState(controller.state, true)
            val frame = state.displayFrame
            // 126 px is 48 dp at 2.625 px per dp, placed along the bottom edge of the display
            // frame.
            state.getOrCreateSource(InsetsSource.createId(null, 0, WindowInsets.Type.navigationBars()), WindowInsets.Type.navigationBars())
                .setFrame(frame.left, frame.bottom - 126, frame.right, frame.bottom).setVisible(true)
            controller.onStateChanged(state)
            // Pumping lets the posted inset dispatch reach the listener before the last value is
            // read.
            host.pump(20)
            val closed = seen.last()
            keyboard(host, 840)
            // The version is the assertion message, so a failure names which WebView version
            // broke. Below 142 the decor view takes the bar as padding; at 142 the WebView gets it
            // only while the keyboard is closed; at 144 it gets it in both states.
            assertEquals(version, expected, listOf(decor.paddingBottom, closed, seen.last()))
        }
    }
}
