/*
 * Tests the voice call's foreground service under Robolectric. A started call shows one
 * notification on its own channel, and its title, status line and action buttons follow the mute
 * and deafen state and any labels given. Tapping an action comes back as a VoiceCall.controlAction
 * event, and update and stop reach the service. The later tests start the service directly with an
 * intent, then check the texts and the broadcast that each action sends.
 */
package ru.veldatia.tomochat

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.veldatia.tomochat.start.Host
import ru.veldatia.tomochat.start.RecordingWebView

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class VoiceCallTest {
    /**
     * Flattens a notification into its title, its text, then each action's title in order, so one
     * list comparison checks all of them.
     */
    private fun Notification.texts() = listOf(extras.getCharSequence(Notification.EXTRA_TITLE).toString(),
        extras.getCharSequence(Notification.EXTRA_TEXT).toString()) + actions.map { it.title.toString() }

    @Test
    fun startTapUpdateAndStopReachTheServiceAndComeBack() {
        val host = Host {}.start()
        val manager = host.activity.getSystemService(NotificationManager::class.java)
        host.listen("VoiceCall", "controlAction")
        val labels = JSONObject("""{"channelTitle":"Calls","mute":"Mute","unmute":"Unmute","micActive":"Mic on"}""")
        // The start call resolves on its own; the channel and notification are only checked after
        // host.step("deliver").
        assertTrue(host.call("VoiceCall", "start", JSONObject().put("channelName", "Room").put("labels", labels))!!.resolved)
        host.step("deliver")
        assertEquals(VoiceCallService::class.java.name, host.activity.packageManager
            .getServiceInfo(ComponentName(host.activity, VoiceCallService::class.java), 0).name)
        assertEquals("Calls", manager.getNotificationChannel("voice_calls").name)
        // The labels replace the title, the mic status and the mute button. The sound status,
        // deafen button and hangup keep their Russian defaults because no label covers them.
        assertEquals(listOf("Room", "Mic on · Звук включён", "Mute", "Выключить звук", "Завершить"),
            manager.activeNotifications.single().notification.texts())

        host.step("tap Mute")
        val (name, data) = host.events.single()
        // Tapping Mute while unmuted and not deafened reports the state it asks for: muted true,
        // with deafened left false.
        assertEquals("VoiceCall.controlAction" to """{"action":"mute","muted":true,"deafened":false}""", name to data.toString())

        host.call("VoiceCall", "update", JSONObject().put("muted", true).put("labels", labels))
        host.step("deliver")
        // After update with muted true, the first action changes to the unmute label.
        assertEquals("Unmute", manager.activeNotifications.single().notification.actions[0].title)
        host.call("VoiceCall", "stop")
        host.step("deliver")
        assertEquals(0, manager.activeNotifications.size)
    }

    /**
     * Builds a START intent with the state extras and any label extras, runs create and one
     * startCommand, and returns the notification the service passed to startForeground.
     */
    private fun startedWith(muted: Boolean, deafened: Boolean, labels: Map<String, String> = emptyMap()): Notification {
        val intent = Intent(RuntimeEnvironment.getApplication(), VoiceCallService::class.java)
            .setAction("ru.veldatia.tomochat.voice.START").putExtra("muted", muted).putExtra("deafened", deafened)
        labels.forEach { (key, label) -> intent.putExtra(key, label) }
        val service = Robolectric.buildService(VoiceCallService::class.java, intent).create().startCommand(0, 1).get()
        return shadowOf(service).lastForegroundNotification
    }

    @Test
    fun theStateCallsForItsActionsAndTexts() {
        assertEquals(listOf("Голосовой звонок", "Микрофон включён · Звук включён", "Выключить микрофон", "Выключить звук", "Завершить"),
            startedWith(muted = false, deafened = false).texts())
        assertEquals(listOf("Голосовой звонок", "Микрофон выключен · Звук выключен", "Включить микрофон", "Включить звук", "Завершить"),
            startedWith(muted = true, deafened = true).texts())
        // Only the labels given replace defaults. With muted true and deafened false, unmuteLabel
        // and deafenLabel name the two buttons, and micMutedLabel with soundActiveLabel form the
        // status line.
        val labels = mapOf("unmuteLabel" to "U", "deafenLabel" to "D", "micMutedLabel" to "off", "soundActiveLabel" to "on")
        assertEquals(listOf("Голосовой звонок", "off · on", "U", "D", "Завершить"),
            startedWith(muted = true, deafened = false, labels).texts())
    }

    @Test
    fun eachActionBroadcastsToThisAppTheStateItAsksFor() {
        for ((muted, deafened) in listOf(false to false, true to true)) {
            val sent = startedWith(muted, deafened).actions.map { shadowOf(it.actionIntent) }
            // Every action's PendingIntent must be a broadcast limited to this app's package.
            assertTrue(sent.all { it.isBroadcast && it.savedIntent.`package` == "ru.veldatia.tomochat" })
            // Each action flips only its own flag. From false,false, mute asks for true,false and
            // deafen asks for false,true, while hangup keeps both flags as they are.
            assertEquals(
                listOf(
                    listOf(if (muted) "unmute" else "mute", !muted, deafened),
                    listOf(if (deafened) "undeafen" else "deafen", muted, !deafened),
                    listOf("hangup", muted, deafened),
                ),
                sent.map { it.savedIntent.run { listOf(getStringExtra("action"), extras!!.get("muted"), extras!!.get("deafened")) } },
            )
        }
    }
}
