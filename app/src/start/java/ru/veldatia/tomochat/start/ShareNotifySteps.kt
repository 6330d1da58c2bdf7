package ru.veldatia.tomochat.start

import android.app.NotificationManager
import android.content.Intent
import android.graphics.Insets
import android.net.Uri
import android.view.InsetsSource
import android.view.InsetsState
import android.view.WindowInsets
import android.view.WindowInsetsAnimation
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.robolectric.Robolectric
import ru.veldatia.tomochat.TomoChatMessagingService
import java.io.File

/**
 * The host's part for sharing, notifications, pushes and the keyboard:
 * `intent {json}`, `push {json}`, `keyboard <px>`; `notifications` (VoiceCallSteps) prints with [notifications].
 */
fun shareNotifySteps(host: Host, word: String, rest: String): Boolean {
    when (word) {
        "intent" -> newIntent(host, JSONObject(rest))
        "push" -> push(host, JSONObject(rest))
        "keyboard" -> keyboard(host, rest.toInt())
        else -> return false
    }
    return true
}

/**
 * Hands the running MainActivity (singleTask) a new intent, as Android does: {"action", "type", "text",
 * "streams": [uri or path], "extras": {name: value}}. A path without a scheme becomes a file URI.
 */
fun newIntent(host: Host, json: JSONObject) {
    val intent = Intent(json.optString("action").ifEmpty { null })
    if (json.has("type")) intent.type = json.getString("type")
    if (json.has("text")) intent.putExtra(Intent.EXTRA_TEXT, json.getString("text"))
    json.optJSONArray("streams")?.let { list ->
        val uris = (0 until list.length()).map { i ->
            list.getString(i).let { if (it.contains(':')) Uri.parse(it) else Uri.fromFile(File(it).absoluteFile) }
        }
        if (intent.action == Intent.ACTION_SEND_MULTIPLE) intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
        else intent.putExtra(Intent.EXTRA_STREAM, uris.first())
    }
    json.optJSONObject("extras")?.let { extras -> extras.keys().forEach { intent.putExtra(it, extras.getString(it)) } }
    host.controller.newIntent(intent)
    host.pump(200)
}

/** Hands TomoChatMessagingService a RemoteMessage with this data, as Firebase does: on its own thread. */
fun push(host: Host, data: JSONObject) {
    val service = Robolectric.buildService(TomoChatMessagingService::class.java).create()
    val message = RemoteMessage.Builder("tomochat@fcm.googleapis.com")
        .setData(data.keys().asSequence().associateWith { data.getString(it) })
        .build()
    Thread { service.get().onMessageReceived(message) }.apply { start(); join() }
    service.destroy()
    host.pump(20)
}

/**
 * Prints the posted notifications: id, channel, group, title, text, actions, ongoing, then each
 * message line.
 */
fun notifications(host: Host) {
    val posted = host.activity.getSystemService(NotificationManager::class.java).activeNotifications
    if (posted.isEmpty()) host.out("no notifications")
    for (sbn in posted) {
        val n = sbn.notification
        val style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n)
        val title = style?.conversationTitle ?: n.extras.getCharSequence(NotificationCompat.EXTRA_TITLE)
        val text = n.extras.getCharSequence(NotificationCompat.EXTRA_TEXT)
        host.out("notification ${sbn.id} channel=${n.channelId} group=${n.group}" +
            (if (n.flags and android.app.Notification.FLAG_GROUP_SUMMARY != 0) " summary" else "") +
            (title?.let { " title=\"$it\"" } ?: "") + (text?.let { " text=\"$it\"" } ?: "") +
            (n.actions?.let { actions -> " actions=${actions.map { it.title }}" } ?: "") +
            (if (n.flags and android.app.Notification.FLAG_ONGOING_EVENT != 0) " ongoing" else ""))
        style?.messages?.forEach { host.out("  ${it.person?.name}: ${it.text}") }
    }
}

/**
 * Shows a keyboard [px] high (0 hides it), as Android does: the IME animation's prepare, the window's
 * insets state with the keyboard's end state (dispatched to the decor view on the next traversal),
 * then the animation's start, one progress frame and its end.
 */
fun keyboard(host: Host, px: Int) {
    val decor = host.activity.window.decorView
    val animation = WindowInsetsAnimation(WindowInsets.Type.ime(), null, 250)
    decor.dispatchWindowInsetsAnimationPrepare(animation)
    val controller = decor.viewRootImpl.insetsController
    val state = InsetsState(controller.state, true)
    val frame = state.displayFrame
    val ime = state.getOrCreateSource(InsetsSource.ID_IME, WindowInsets.Type.ime()).setVisible(px > 0)
    if (px > 0) ime.setFrame(frame.left, frame.bottom - px, frame.right, frame.bottom)
    controller.onStateChanged(state)
    host.pump(20)
    decor.dispatchWindowInsetsAnimationStart(animation, WindowInsetsAnimation.Bounds(Insets.NONE, Insets.of(0, 0, 0, px)))
    decor.dispatchWindowInsetsAnimationProgress(decor.rootWindowInsets, listOf(animation))
    decor.dispatchWindowInsetsAnimationEnd(animation)
    host.pump(20)
}
