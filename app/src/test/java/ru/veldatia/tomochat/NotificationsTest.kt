/*
 * Tests the notification plugin by sending push payloads and intents through the host and reading
 * back a text listing of the posted notifications. Notifications are grouped per conversation,
 * with an id built from the conversation id's hashCode, a summary line, and the last messages. The
 * tests cover the pending conversation id that a tapped notification leaves for the web layer, the
 * five-message limit, mention and reaction formatting, dismiss pushes, foreground suppression of
 * the open conversation, and clearing.
 */
package ru.veldatia.tomochat

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.veldatia.tomochat.start.Host
import ru.veldatia.tomochat.start.RecordingWebView
import ru.veldatia.tomochat.start.newIntent
import ru.veldatia.tomochat.start.notifications
import ru.veldatia.tomochat.start.push

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class NotificationsTest {
    private val out = mutableListOf<String>()
    /**
     * The host is built but not started here, because one test has to listen on it as it starts.
     */
    private val host = Host { out += it }

    /** The `notifications` lines: one per notification, then its message lines. */
    private fun shown(): List<String> = out.run { clear(); notifications(host); toList() }

    /**
     * Builds a new_message push; extra pairs are added to the map and can replace the defaults.
     */
    private fun message(conversation: String, body: String, vararg more: Pair<String, String>) = push(host, JSONObject(
        mapOf("type" to "new_message", "conversation_id" to conversation, "sender_name" to "Anna", "body" to body) + more))

    private fun state(method: String, options: String = "{}") = host.call("NotificationState", method, JSONObject(options))!!

    /**
     * Maps each non-summary notification line back to its conversation through the hashCode used
     * as its id.
     */
    private fun conversationIds() = shown().filter { it.startsWith("notification ") && !it.endsWith("summary") }
        .map { line -> listOf("c1", "c2", "c3").first { "notification ${it.hashCode()} " in line } }

    @Test
    fun notificationIntentOpensTheConversationAndThePendingIdIsHandedOutOnce() {
        host.start().listen("NotificationState", "openConversation")
        // An empty conversation_id is ignored, so only c7 raises openConversation.
        newIntent(host, JSONObject("""{"extras":{"conversation_id":""}}"""))
        newIntent(host, JSONObject("""{"extras":{"conversation_id":"c7"}}"""))
        assertEquals(listOf("NotificationState.openConversation" to "c7"), host.events.map { it.first to it.second.getString("conversationId") })
        assertEquals("c7", state("consumePendingOpenConversation").data.getString("conversationId"))
        // The pending id is handed out once; a second consume returns no conversationId.
        assertFalse(state("consumePendingOpenConversation").data.has("conversationId"))
    }

    @Test
    fun pushesShowTheLastFiveMessagesMentionsAndReactionsAndDismissClears() {
        host.start()
        for (i in 1..6) message("c1", "m$i")
        message("c2", "look", "is_mention" to "1", "conversation_title" to "Club")
        push(host, JSONObject("""{"type":"reaction","conversation_id":"c3","sender_name":"Gleb","emoji":"heart","body":"photo"}"""))
        val lines = shown()
        // Six messages were sent, but only m2 to m6 remain, as each conversation keeps its last
        // five.
        assertEquals((2..6).map { "  Anna: m$it" }, lines.filter { it.startsWith("  Anna: m") })
        // A mention goes to the mentions channel, and the conversation title gets the Russian
        // "mention" suffix.
        assertTrue(lines.any { it.startsWith("notification ${"c2".hashCode()} channel=mentions") && "title=\"Club · упоминание\"" in it })
        // A reaction line names the emoji as a character and quotes the body it reacted to.
        assertTrue("  Gleb: отреагировал ❤️ на: photo" in lines)
        push(host, JSONObject("""{"type":"dismiss","conversation_id":"c3"}"""))
        // A dismiss push removes only that conversation's notification.
        assertEquals(listOf("c1", "c2"), conversationIds().sorted())
    }

    @Test
    fun onlyTheOpenConversationInTheForegroundIsSuppressed() {
        host.start()
        state("setActiveConversation", """{"conversationId":"c1"}""")
        message("c1", "in the background")
        state("setAppInForeground", """{"inForeground":true}""")
        message("c1", "open and in the foreground")
        message("c2", "another conversation")
        // The active conversation is shown while the app is in the background; only once the app
        // is in the foreground is it suppressed, and other conversations still notify.
        assertEquals(listOf("  Anna: in the background", "  Anna: another conversation"), shown().filter { it.startsWith("  ") })
        state("setActiveConversation", """{"conversationId":"c2"}""")
        // Making c2 active clears its posted notification, which leaves only c1.
        assertEquals(listOf("c1"), conversationIds())
    }

    @Test
    fun clearingRemovesOneConversationThenAllAndThePendingId() {
        host.start()
        message("c1", "one")
        message("c2", "two")
        assertEquals("conversationId required", state("clearConversationNotifications").message)
        state("clearConversationNotifications", """{"conversationId":"c1"}""")
        assertEquals(listOf("c2"), conversationIds())
        // The group summary stays while one conversation is left.
        assertTrue(shown().any { it.endsWith("summary") })
        newIntent(host, JSONObject("""{"extras":{"conversation_id":"c9"}}"""))
        state("clearAllNotifications")
        assertEquals(listOf("no notifications"), shown())
        // clearAllNotifications also drops the pending id that the c9 intent left.
        assertFalse(state("consumePendingOpenConversation").data.has("conversationId"))
    }
}
