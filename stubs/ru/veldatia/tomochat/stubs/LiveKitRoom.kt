/*
 * Stand-in for LiveKit's room, its server and its screen capture, written as Robolectric shadows
 * (loaded with instrumentedPackages = ["io.livekit.android"]): LiveKit.create makes a Room with no
 * LiveKit engine or WebRTC behind it, connect keeps the url and token as the connected room's, and
 * the local participant shares the screen while the room is connected and not released, showing the
 * capture's notification as LiveKit's capture service does in the foreground.
 */
package ru.veldatia.tomochat.stubs

import android.app.NotificationManager
import android.content.Context
import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.room.Room
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.track.screencapture.ScreenCaptureParams
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import sun.misc.Unsafe
import java.util.WeakHashMap

@Implements(value = LiveKit::class, isInAndroidSdk = false)
class LiveKitFactory {
    @Implementation
    fun create(context: Context, options: RoomOptions, overrides: LiveKitOverrides): Room {
        val room = LiveKitRoom(context.applicationContext)
        made.getOrPut(room.context) { mutableListOf() }.add(room)
        return make(Room::class.java, room)
    }

    companion object {
        private val made = WeakHashMap<Context, MutableList<LiveKitRoom>>()

        /** Every room made for the app of [context], in order. */
        fun rooms(context: Context): List<LiveKitRoom> = made[context.applicationContext].orEmpty()

        /** An instance of [type] made without running its constructor, with [shadow] as its shadow. */
        internal fun <T> make(type: Class<T>, shadow: Any): T {
            val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe
            val instance = type.cast(unsafe.allocateInstance(type))
            type.getDeclaredField("__robo_data__").apply { isAccessible = true }.set(instance, shadow)
            return instance
        }
    }
}

@Implements(value = Room::class, isInAndroidSdk = false)
class LiveKitRoom(val context: Context) {
    var url: String? = null
    var token: String? = null
    var connected = false
    var released = false
    val participant = LiveKitParticipant(this)
    private val localParticipant = LiveKitFactory.make(LocalParticipant::class.java, participant)

    @Implementation
    suspend fun connect(url: String, token: String, options: ConnectOptions) {
        this.url = url
        this.token = token
        connected = true
    }

    @Implementation
    fun getLocalParticipant(): LocalParticipant = localParticipant

    @Implementation
    fun release() {
        connected = false
        released = true
        participant.endSharing()
    }
}

@Implements(value = LocalParticipant::class, isInAndroidSdk = false)
class LiveKitParticipant(private val room: LiveKitRoom) {
    /** The capture's params while the screen is shared, null otherwise. */
    var sharing: ScreenCaptureParams? = null

    @Implementation
    suspend fun setScreenShareEnabled(enabled: Boolean, params: ScreenCaptureParams?): Boolean {
        if (!enabled) {
            endSharing()
            return false
        }
        if (!room.connected || room.released || params == null) return false
        sharing = params
        params.notification?.let { notifications().notify(params.notificationId ?: 0, it) }
        return true
    }

    fun endSharing() {
        val params = sharing ?: return
        sharing = null
        if (params.notification != null) notifications().cancel(params.notificationId ?: 0)
    }

    private fun notifications() = room.context.getSystemService(NotificationManager::class.java)
}
