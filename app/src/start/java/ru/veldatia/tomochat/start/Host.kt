package ru.veldatia.tomochat.start

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.MediaStore
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView
import ru.veldatia.tomochat.MainActivity
import ru.veldatia.tomochat.stubs.MediaStoreProvider
import ru.veldatia.tomochat.stubs.RecordingMediaRecorder
import java.io.File
import java.time.Duration

/**
 * Plays the Android host's part for MainActivity under Robolectric: starts it, calls plugin methods
 * and adds listeners the way the web layer does through Capacitor's message handler, answers
 * permission requests as the user would, and prints what comes back.
 */
class Host(val out: (String) -> Unit = ::println) {
    /** An answer to one call: data on resolve, the message on reject. */
    data class Answer(val resolved: Boolean, val data: JSONObject, val message: String?)

    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    private var nextCallback = 1
    private val calls = mutableMapOf<String, String>()
    private val listeners = mutableMapOf<String, String>()
    private val answers = mutableMapOf<String, Answer>()
    /** Every event seen, as "Plugin.event" with its data, in order. */
    val events = mutableListOf<Pair<String, JSONObject>>()
    /** The start lines that jobs add, tried in order for a word the host itself doesn't know. */
    private val jobSteps: List<(Host, String, String) -> Boolean> = listOf(
        ::screenShareSteps,
        ::voiceCallSteps,
        ::mediaSteps,
        ::cameraSteps,
        ::shareNotifySteps,
        ::voiceSteps,
    )
    /** The gallery (MediaStore's provider stand-in) the start registers. */
    lateinit var gallery: MediaStoreProvider

    fun start(webViewVersion: String = "140.0.0.0"): Host {
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = webViewVersion
        })
        gallery = Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        pump(50)
        return this
    }

    private fun post(pluginId: String, methodName: String, options: JSONObject): String {
        val callbackId = (nextCallback++).toString()
        val handler = shadowOf(activity.bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler
        handler.postMessage(JSONObject()
            .put("type", "message")
            .put("callbackId", callbackId)
            .put("pluginId", pluginId)
            .put("methodName", methodName)
            .put("options", options)
            .toString())
        return callbackId
    }

    /** Calls a plugin method and waits up to [timeoutMs] for its answer; null while it is pending. */
    fun call(pluginId: String, methodName: String, options: JSONObject = JSONObject(), timeoutMs: Long = 3000): Answer? {
        val id = post(pluginId, methodName, options)
        calls[id] = "$pluginId.$methodName"
        val until = System.currentTimeMillis() + timeoutMs
        while (id !in answers && System.currentTimeMillis() < until) pump(10)
        return answers.remove(id)?.also { calls.remove(id) }
    }

    fun listen(pluginId: String, event: String) {
        listeners[post(pluginId, "addListener", JSONObject().put("eventName", event))] = "$pluginId.$event"
        pump(10)
    }

    /** Lets the main looper (its clock too) and the background threads run for [ms]. */
    fun pump(ms: Long) {
        val until = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
            for (script in RecordingWebView.drain()) read(script)
            Thread.sleep(5)
        } while (System.currentTimeMillis() < until)
    }

    private fun read(script: String) {
        val prefix = "window.Capacitor.fromNative("
        if (!script.startsWith(prefix)) return
        val msg = JSONObject(script.substring(prefix.length, script.length - 1))
        val id = msg.optString("callbackId")
        listeners[id]?.let { name ->
            val data = msg.optJSONObject("data") ?: JSONObject()
            events.add(name to data)
            out("event $name $data")
            return
        }
        val name = calls[id] ?: return
        val answer = if (msg.optBoolean("success")) {
            Answer(true, msg.optJSONObject("data") ?: JSONObject(), null)
        } else {
            Answer(false, msg.optJSONObject("error") ?: JSONObject(), msg.optJSONObject("error")?.optString("message"))
        }
        if (answer.resolved) out("resolve ${answer.data}") else out("reject ${answer.message}")
        answers[id] = answer
        if (calls[id] != name) calls.remove(id)
    }

    /**
     * Answers the pending permission request: [granted] are allowed, the rest refused. As on Android, the
     * answer is the result of the permission dialog's activity, delivered through the activity's dispatch.
     */
    fun answerPermissions(granted: Set<String>) {
        val shadow = shadowOf(activity)
        val request = shadow.lastRequestedPermission
        val dialog = shadow.peekNextStartedActivityForResult()
        if (request == null || dialog?.intent?.action != "android.content.pm.action.REQUEST_PERMISSIONS") {
            out("no permission request")
            return
        }
        shadow.nextStartedActivityForResult
        val app = shadowOf(activity.application)
        val results = request.requestedPermissions.map { permission ->
            if (permission in granted) {
                app.grantPermissions(permission)
                PackageManager.PERMISSION_GRANTED
            } else {
                app.denyPermissions(permission)
                PackageManager.PERMISSION_DENIED
            }
        }
        shadow.receiveResult(dialog.intent, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results.toIntArray()))
        pump(50)
    }

    /** Prints the activities and services the app asked Android to start since the last look. */
    fun started() {
        val app = shadowOf(activity.application)
        generateSequence { app.nextStartedActivity }.forEach { out("activity $it ${it.dataString ?: ""} ${it.extras?.keySet() ?: ""}") }
        generateSequence { app.nextStartedService }.forEach { out("service $it") }
    }

    /** Runs one line of a start script. */
    fun step(line: String) {
        val text = line.trim()
        if (text.isEmpty() || text.startsWith("#")) return
        out("> $text")
        val word = text.substringBefore(' ')
        val rest = text.substringAfter(' ', "").trim()
        when (word) {
            "call" -> {
                val target = rest.substringBefore(' ')
                val options = rest.substringAfter(' ', "").trim().ifEmpty { "{}" }.replace("\$cache", activity.cacheDir.path)
                if (call(target.substringBefore('.'), target.substringAfter('.'), JSONObject(options)) == null) out("pending")
            }
            "listen" -> listen(rest.substringBefore(' '), rest.substringAfter(' ').trim())
            "grant" -> answerPermissions(rest.split(' ').filter { it.isNotEmpty() }.toSet())
            "deny" -> answerPermissions(emptySet())
            "wait" -> pump(rest.toLong())
            "started" -> started()
            "record" -> RecordingMediaRecorder.source = File(rest)
            else -> if (jobSteps.none { it(this, word, rest) }) out("unknown step: $word")
        }
    }
}
