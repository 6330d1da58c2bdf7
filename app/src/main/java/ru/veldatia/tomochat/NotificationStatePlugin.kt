/*
 * Keeps notification state in private SharedPreferences, so the JavaScript side, through the
 * plugin methods, and native code such as the messaging service, through the static companion
 * helpers, read the same values. The web layer reports which conversation is open and whether the
 * app is in the foreground, and native code reads these values. A conversation to open from a
 * notification is both stored as pending and sent as an "openConversation" event.
 * consumePendingOpenConversation hands the pending value out once.
 */
package ru.veldatia.tomochat

import android.content.Context
import android.content.SharedPreferences
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "NotificationState")
class NotificationStatePlugin : Plugin() {

    companion object {
        const val PREFS_NAME = "tomochat_notification_state"
        const val KEY_ACTIVE_CONVERSATION = "active_conversation_id"
        const val KEY_PENDING_OPEN = "pending_conversation_id"
        const val KEY_APP_IN_FOREGROUND = "app_in_foreground"

        @JvmStatic
        fun getActiveConversationId(context: Context): String? =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_ACTIVE_CONVERSATION, null)

        /**
         * Defaults to false until the web layer first reports its state.
         */
        @JvmStatic
        fun isAppInForeground(context: Context): Boolean =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_APP_IN_FOREGROUND, false)

        @JvmStatic
        fun savePendingOpenConversation(context: Context, conversationId: String) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_PENDING_OPEN, conversationId)
                .apply()
        }
    }

    private fun prefs(): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun deliverOpenConversation(conversationId: String) {
        // Stored first so the id survives when no listener is attached yet; a listener and a later
        // consume call can then both see the same id.
        savePendingOpenConversation(context, conversationId)
        notifyListeners("openConversation", JSObject().apply {
            put("conversationId", conversationId)
        })
    }

    @PluginMethod
    fun setActiveConversation(call: PluginCall) {
        val id = call.getString("conversationId")
        prefs().edit().apply {
            // A null or blank id clears the active conversation.
            if (id.isNullOrBlank()) {
                remove(KEY_ACTIVE_CONVERSATION)
            } else {
                putString(KEY_ACTIVE_CONVERSATION, id)
                // Notifications for the opened conversation are removed only while the app is
                // marked as being in the foreground.
                if (isAppInForeground(context)) {
                    TomoChatMessagingService.clearConversationNotifications(context, id)
                }
            }
            apply()
        }
        call.resolve()
    }

    @PluginMethod
    fun setAppInForeground(call: PluginCall) {
        // A call without the flag counts as being in the foreground.
        val inForeground = call.getBoolean("inForeground") ?: true
        prefs().edit().putBoolean(KEY_APP_IN_FOREGROUND, inForeground).apply()
        call.resolve()
    }

    @PluginMethod
    fun clearConversationNotifications(call: PluginCall) {
        val id = call.getString("conversationId")
        if (id.isNullOrBlank()) {
            call.reject("conversationId required")
            return
        }
        TomoChatMessagingService.clearConversationNotifications(context, id)
        call.resolve()
    }

    @PluginMethod
    fun clearAllNotifications(call: PluginCall) {
        TomoChatMessagingService.clearAllNotifications(context)
        prefs().edit()
            .remove(KEY_ACTIVE_CONVERSATION)
            .remove(KEY_PENDING_OPEN)
            .apply()
        call.resolve()
    }

    @PluginMethod
    fun consumePendingOpenConversation(call: PluginCall) {
        // Read and then removed, so each pending id is handed out once; with nothing pending, the
        // result is an empty object.
        val id = prefs().getString(KEY_PENDING_OPEN, null)
        prefs().edit().remove(KEY_PENDING_OPEN).apply()
        call.resolve(JSObject().apply {
            if (id != null) put("conversationId", id)
        })
    }
}
