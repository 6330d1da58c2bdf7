/*
 * Turns data push messages into Android notifications, one per conversation, bundled under one
 * group summary. onMessageReceived reads type and conversation_id, clears notifications on
 * "dismiss", skips display when that conversation is open in the foreground, and otherwise posts a
 * MessagingStyle notification for "new_message" or "reaction". Each conversation keeps its last
 * five messages as a JSON array in SharedPreferences under history_<id>, re-rendered on every
 * push; the notification id is the conversation id's hash, so each push replaces the previous
 * notification. The companion's clear functions drop a conversation's notification and history,
 * and remove the summary and all histories once no child notification remains.
 */
package ru.veldatia.tomochat

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONArray
import org.json.JSONObject

/**
 * Приём пушей. `conversation_id` в data — id беседы.
 * Тип `dismiss` — сервер просит снять уведомления по `conversation_id`.
 */
class TomoChatMessagingService : FirebaseMessagingService() {

    companion object {
        /**
         * Intent extra carrying the conversation id to MainActivity when a notification is tapped.
         */
        const val EXTRA_CONVERSATION_ID = "conversation_id"

        private const val PREFS_NAME = "tomochat_notifications"
        private const val CHANNEL_ID = "messages"
        private const val CHANNEL_NAME = "Сообщения"
        private const val MENTION_CHANNEL_ID = "mentions"
        private const val MENTION_CHANNEL_NAME = "Упоминания"
        /**
         * Fixed id of the group summary, left out when counting live children.
         */
        private const val SUMMARY_ID = 0
        /**
         * Number of messages a conversation's history keeps; older ones are dropped on append.
         */
        private const val MAX_MESSAGES = 5
        private const val GROUP_KEY = "ru.veldatia.tomochat.MESSAGES"

        /**
         * Maps reaction keys from the push data to the text shown; keys not listed are shown as
         * sent.
         */
        private val REACTION_LABELS = mapOf(
            "thumbs-up" to "\uD83D\uDC4D",
            "heart" to "\u2764\uFE0F",
            "fire" to "\uD83D\uDD25",
            "squinting" to "\uD83D\uDE1D",
            "cry" to "\uD83D\uDE22",
            "eyes" to "\uD83D\uDC40",
            "cursing" to "\uD83E\uDD2C",
        )

        @Volatile
        private var channelsCreated = false

        fun notificationIdFor(conversationId: String): Int =
            conversationId.hashCode()

        /**
         * Cancels one conversation's notification and deletes its history so the next push starts
         * fresh, then drops the summary if no other child remains.
         */
        fun clearConversationNotifications(context: Context, conversationId: String) {
            val id = notificationIdFor(conversationId)
            NotificationManagerCompat.from(context).cancel(id)
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .remove("history_${conversationId}")
                .apply()
            // The just-cancelled id is excluded in case activeNotifications still lists it.
            cancelSummaryIfNoChildren(context, id)
        }

        /**
         * Cancels every notification of the app and wipes the whole prefs file, histories
         * included.
         */
        fun clearAllNotifications(context: Context) {
            NotificationManagerCompat.from(context).cancelAll()
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .clear()
                .apply()
        }

        /**
         * Looks for live notifications in GROUP_KEY other than the summary and excludeId; with
         * none left, the summary and every history_ key are removed.
         */
        private fun cancelSummaryIfNoChildren(context: Context, excludeId: Int) {
            val manager = context.getSystemService(NotificationManager::class.java) ?: return
            val stillAlive = manager.activeNotifications.any { sbn ->
                sbn.id != SUMMARY_ID
                    && sbn.id != excludeId
                    && sbn.notification.group == GROUP_KEY
            }
            if (!stillAlive) {
                NotificationManagerCompat.from(context).cancel(SUMMARY_ID)

                // Удаляем все history_* ключи
                val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                // Only history_ keys are removed; other entries in the file stay.
                val keysToRemove = prefs.all.keys.filter { it.startsWith("history_") }
                val editor = prefs.edit()
                for (k in keysToRemove) editor.remove(k)
                editor.apply()
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // Messages without type or conversation_id are ignored.
        val type = data["type"] ?: return
        val conversationId = data["conversation_id"] ?: return

        // Dismiss is handled before the foreground check, so it clears even the open conversation.
        if (type == "dismiss") {
            clearConversationNotifications(this, conversationId)
            return
        }

        // Если приложение на переднем плане и открыта та самая беседа,
        // от которой пришёл пуш, — нативное уведомление не показываем.
        if (shouldSuppressNotification(conversationId)) {
            return
        }

        // Title becomes null when missing or blank, so the sender name is used as the title later;
        // is_mention counts only when it is exactly "1".
        val senderName = data["sender_name"] ?: "TomoChat"
        val conversationTitle = data["conversation_title"]?.takeIf { it.isNotBlank() }
        val isMention = data["is_mention"] == "1"
        // Channels must exist before anything is posted to their ids.
        ensureNotificationChannels()

        when (type) {
            "new_message" -> {
                showMessageNotification(
                    conversationId = conversationId,
                    senderName = senderName,
                    body = data["body"] ?: "",
                    title = conversationTitle,
                    isMention = isMention,
                )
            }

            "reaction" -> {
                val emoji = data["emoji"] ?: ""
                // Example: a blank body with a known emoji key gives "отреагировал <label> на:
                // сообщение"; reactions go to the regular channel because isMention is false.
                val msgPreview = data["body"]?.takeIf { it.isNotBlank() } ?: "сообщение"
                val reactionText = reactionNotificationBody(emoji, msgPreview)
                showMessageNotification(
                    conversationId = conversationId,
                    senderName = senderName,
                    body = reactionText,
                    title = conversationTitle,
                    isMention = false,
                )
            }
        }
    }

    /**
     * Suppresses only when the app is in the foreground and the active conversation reported by
     * NotificationStatePlugin equals this id; a null active id lets the notification show.
     */
    private fun shouldSuppressNotification(conversationId: String): Boolean {
        if (!NotificationStatePlugin.isAppInForeground(this)) return false
        val activeId = NotificationStatePlugin.getActiveConversationId(this) ?: return false
        return activeId == conversationId
    }

    /**
     * Both channels have high importance, lights and vibration and differ only in id, name and
     * description, so the user can silence them separately.
     */
    private fun ensureNotificationChannels() {
        if (channelsCreated) return
        val messagesChannel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Входящие сообщения"
            enableLights(true)
            lightColor = android.graphics.Color.parseColor("#9C6FDE")
            enableVibration(true)
        }
        val mentionsChannel = NotificationChannel(
            MENTION_CHANNEL_ID,
            MENTION_CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Когда к вам обращаются по имени — приходит даже из заглушённых бесед"
            enableLights(true)
            lightColor = android.graphics.Color.parseColor("#9C6FDE")
            enableVibration(true)
        }
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(messagesChannel)
        manager.createNotificationChannel(mentionsChannel)
        channelsCreated = true
    }

    /**
     * Loads the stored history, appends the new entry stamped with the current time, keeps the
     * last MAX_MESSAGES and saves that. Example: with 5 stored, the array holds 6, start = 1, so
     * entries 1..5 are kept and the oldest is dropped.
     */
    private fun appendMessageHistory(conversationId: String, senderName: String, body: String): JSONArray {
        val history = loadHistory(conversationId)
        history.put(JSONObject().apply {
            put("sender", senderName)
            put("body", body)
            put("time", System.currentTimeMillis())
        })

        val trimmed = JSONArray()
        val start = maxOf(0, history.length() - MAX_MESSAGES)
        for (i in start until history.length()) {
            trimmed.put(history.get(i))
        }
        saveHistory(conversationId, trimmed)
        return trimmed
    }

    /**
     * Missing or unparsable stored JSON yields an empty history instead of an error.
     */
    private fun loadHistory(conversationId: String): JSONArray {
        val raw = notificationPrefs().getString(historyKey(conversationId), null)
            ?: return JSONArray()
        return try {
            JSONArray(raw)
        } catch (_: Exception) {
            JSONArray()
        }
    }

    /**
     * apply() writes in the background; callers render the array they already hold rather than
     * reloading it.
     */
    private fun saveHistory(conversationId: String, history: JSONArray) {
        notificationPrefs().edit()
            .putString(historyKey(conversationId), history.toString())
            .apply()
    }

    private fun historyKey(conversationId: String): String =
        "history_$conversationId"

    private fun notificationPrefs() =
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Each call re-posts the conversation's notification with its whole history, then re-posts the
     * summary.
     */
    private fun showMessageNotification(
        conversationId: String,
        senderName: String,
        body: String,
        title: String? = null,
        isMention: Boolean = false,
    ) {
        val notificationManager = NotificationManagerCompat.from(this)
        // Returning here, before the append, means messages that arrive while notifications are
        // disabled are not added to history.
        if (!notificationManager.areNotificationsEnabled()) return

        val notificationId = notificationIdFor(conversationId)
        val history = appendMessageHistory(conversationId, senderName, body)

        val intent = openConversationIntent(conversationId)
        // The notification id as request code keeps each conversation's PendingIntent distinct;
        // FLAG_UPDATE_CURRENT refreshes the extra and FLAG_IMMUTABLE stops other apps from
        // changing it.
        val pendingIntent = PendingIntent.getActivity(
            this,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The device user is this Person; each history entry gets its own Person built from its
        // sender name.
        val myName = "Вы"
        val person = Person.Builder()
            .setName(myName)
            .build()

        val messagingStyle = NotificationCompat.MessagingStyle(person).apply<NotificationCompat.MessagingStyle> {
            val displayTitle = title ?: senderName
            setConversationTitle(
                if (isMention) "$displayTitle · упоминание"
                else displayTitle
            )
            // Group-conversation mode makes the style show each message's sender name.
            isGroupConversation = true

            for (i in 0 until history.length()) {
                val msg = history.getJSONObject(i)
                val msgSender = msg.getString("sender")
                val msgPerson = Person.Builder().setName(msgSender).build()
                val msgBody = msg.getString("body")
                val msgTime = msg.getLong("time")
                addMessage(NotificationCompat.MessagingStyle.Message(msgBody, msgTime, msgPerson))
            }
        }

        val channel = if (isMention) MENTION_CHANNEL_ID else CHANNEL_ID
        // Mentions use their own channel. setOnlyAlertOnce keeps updates to a notification that is
        // still showing silent, so only the first message alerts.
        val builder = NotificationCompat.Builder(this, channel)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setColor(getColor(R.color.notification_accent))
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setStyle(messagingStyle)
            .setGroup(GROUP_KEY)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(pendingIntent)

        notificationManager.notify(notificationId, builder.build())

        // The summary alerts nothing itself (GROUP_ALERT_CHILDREN) and lets the system bundle the
        // conversation notifications under GROUP_KEY.
        val summary = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setColor(getColor(R.color.notification_accent))
            .setGroup(GROUP_KEY)
            .setGroupSummary(true)
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
            .setAutoCancel(true)
            .build()
        notificationManager.notify(SUMMARY_ID, summary)
    }

    private fun reactionNotificationBody(emoji: String, messagePreview: String): String {
        val label = REACTION_LABELS[emoji] ?: emoji
        return "отреагировал $label на: $messagePreview"
    }

    private fun openConversationIntent(conversationId: String): Intent =
        Intent(this, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity at the top and delivers the
            // extra through onNewIntent instead of starting a new instance.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_CONVERSATION_ID, conversationId)
        }
}
