package ru.veldatia.tomochat.start

import android.app.NotificationManager
import android.app.Service
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.util.WeakHashMap

/** The app's services each host has running, by class name. */
private val running = WeakHashMap<Host, MutableMap<String, ServiceController<Service>>>()

/**
 * Start lines for the voice call in the background:
 * `deliver` hands the service intents the app started or stopped since the last look to the
 * services, as Android does (create once, then onStartCommand; destroy on stop);
 * `notifications` prints the posted notifications, `notifications off` / `on` switches the app's
 * notifications as the user would in the settings;
 * `tap <action title>` taps that notification action, sending its PendingIntent.
 */
fun voiceCallSteps(host: Host, word: String, rest: String): Boolean {
    val manager = host.activity.getSystemService(NotificationManager::class.java)
    when (word) {
        "deliver" -> deliver(host)
        "notifications" -> when (rest) {
            "off", "on" -> shadowOf(manager).setNotificationsEnabled(rest == "on")
            else -> notifications(host)
        }
        "tap" -> {
            val action = manager.activeNotifications.flatMap { it.notification.actions.orEmpty().asList() }
                .firstOrNull { it.title.toString() == rest }
            if (action == null) host.out("no action $rest") else action.actionIntent.send()
            host.pump(50)
        }
        else -> return false
    }
    return true
}

@Suppress("UNCHECKED_CAST")
private fun deliver(host: Host) {
    val app = shadowOf(host.activity.application)
    val services = running.getOrPut(host) { mutableMapOf() }
    generateSequence { app.nextStartedService }.forEach { intent ->
        val name = intent.component!!.className
        val controller = services.getOrPut(name) {
            Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
        }
        controller.withIntent(intent).startCommand(0, 1)
        val service = shadowOf(controller.get())
        val foreground = service.lastForegroundNotification != null && !service.isForegroundStopped
        host.out("start ${name.substringAfterLast('.')} ${intent.action}" +
            if (foreground) " foreground ${service.lastForegroundNotificationId}" else "")
    }
    generateSequence { app.nextStoppedService }.forEach { intent ->
        val name = intent.component!!.className
        host.out("stop ${name.substringAfterLast('.')}" + if (services.remove(name)?.destroy() == null) " (not running)" else "")
    }
    host.pump(50)
}
