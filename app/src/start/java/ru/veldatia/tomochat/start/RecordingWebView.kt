package ru.veldatia.tomochat.start

import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * The host's WebView: no JavaScript runs under Robolectric, so every script the bridge evaluates
 * (Capacitor's answers and events) is kept in order for the start to read.
 */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        synchronized(evaluated) { evaluated.add(script) }
    }

    companion object {
        val evaluated = mutableListOf<String>()

        fun drain(): List<String> = synchronized(evaluated) { evaluated.toList().also { evaluated.clear() } }
    }
}
