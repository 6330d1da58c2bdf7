/*
 * Exposes a Capacitor plugin that lets the web layer start and stop publishing the phone screen to
 * its own LiveKit room. `start` checks the arguments and opens the system screen-capture consent
 * screen. `onProjectionResult` takes the consent, builds the notification and the room, then
 * connects and enables screen share in a coroutine on `pluginScope`. Three fields hold the shared
 * state: `screenRoom`, `pendingStartCall` and `startJob`, which allow one active room and one
 * start in flight at a time. `stop`, `handleOnDestroy` and the capture-stopped callback each clear
 * `screenRoom` before calling `r()` on the room, so each room is torn down once.
 */
package ru.veldatia.tomochat

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager

import b6.d_2

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin

import ed.u4_2

import ib.j_2
import ib.k_2

import livekit.org.webrtc.audio.JavaAudioDeviceModule
import livekit.org.webrtc.o0_2

import na.g_2

import nc.g0_2
import nc.x_2
import nc.y0_2

import ra.b0_2
import ra.u1_2
import ra.w1_2

import sc.n

import x.v0_2

import kotlinx.coroutines.launch

/**
 * Shares the device screen through a separate LiveKit room.
 */
@CapacitorPlugin(name = "NativeScreenShare")
class NativeScreenSharePlugin : Plugin() {
    /**
     * Holds the room from the moment it is built in `onProjectionResult`, before it has connected.
     * It is non-null while starting or sharing, and it is reset to null before `r()` is called on
     * the room.
     */
    private var screenRoom: w1_2? = null
    /**
     * Every coroutine in this plugin is launched here: the start job, `stop`, destroy teardown and
     * the capture-stopped callback. They all run in the context built from `x_2.b()` plus `n.a.U`.
     */
    private val pluginScope =
        x_2.a(x_2.b().plus(n.a.U))
    /**
     * The call that is waiting for consent or for the connection to finish. It is non-null from
     * the end of `start` until the start job resolves or rejects, or until `cancelPendingStart`
     * runs.
     */
    private var pendingStartCall: PluginCall? = null
    /**
     * The coroutine that connects and publishes. It is kept so `cancelPendingStart` can reach it
     * while it is still running.
     */
    private var startJob: y0_2? = null

    @PluginMethod
    fun start(call: PluginCall) {
        // Rejects a second start while a room exists, including a room that is still connecting.
        if (screenRoom != null) {
            call.reject("Демонстрация экрана уже включена")
            return
        }
        // Rejects a second start while an earlier call is still waiting for consent or the
        // connection.
        if (pendingStartCall != null) {
            call.reject("Запуск демонстрации экрана уже выполняется")
            return
        }

        // The value is kept only when `kc.i_2.p0` does not return true for it. A missing or
        // rejected `url` fails the call before the user sees any prompt.
        val server = call.getString("url")?.takeIf { kc.i_2.p0(it) != true } ?: run {
            call.reject("Не удалось получить доступ к демонстрации экрана")
            return
        }
        val token = call.getString("token")?.takeIf { kc.i_2.p0(it) != true } ?: run {
            call.reject("Не удалось получить доступ к демонстрации экрана")
            return
        }

        // A missing projection service rejects the call and leaves no pending state behind.
        val projectionManager =
            context.getSystemService(MediaProjectionManager::class.java) ?: run {
                call.reject("Демонстрация экрана не поддерживается на этом устройстве")
                return
            }
        // Android routes the consent result to `onProjectionResult` together with this same call,
        // and the call carries `url`, `token` and `labels` there.
        startActivityForResult(
            call,
            projectionManager.createScreenCaptureIntent(),
            "onProjectionResult",
        )
        // `onProjectionResult` compares the call it receives with this field and ignores results
        // for any other call.
        pendingStartCall = call
    }

    @PluginMethod
    fun stop(call: PluginCall) {
        // Always resolves, even when nothing was starting or sharing. Cancelling must come first,
        // so a start in progress cannot later resolve a call or keep a room that `stop` has
        // already cleared.
        pluginScope.launch {
            cancelPendingStart()
            stopScreenShare()
            call.resolve()
        }
    }

    /**
     * Teardown is only launched here, not awaited. `super.handleOnDestroy()` runs right away,
     * while the teardown coroutine may still be running.
     */
    override fun handleOnDestroy() {
        pluginScope.launch {
            cancelPendingStart()
            stopScreenShare()
        }
        super.handleOnDestroy()
    }

    @ActivityCallback
    fun onProjectionResult(call: PluginCall, result: j.a_2) {
        // Ignores results that do not belong to the current start, for example after `stop` has
        // already rejected and cleared it.
        if (pendingStartCall != call) return
        // A declined consent or missing result data rejects the call and clears
        // `pendingStartCall`, so a later `start` is accepted.
        if (result.P != Activity.RESULT_OK || result.Q == null) {
            pendingStartCall = null
            call.reject("Доступ к демонстрации экрана не предоставлен")
            return
        }

        // `url` and `token` are read again from the call, with the same check as in `start`,
        // because only the call carries them into this callback.
        val server = call.getString("url")?.takeIf { kc.i_2.p0(it) != true } ?: run {
            pendingStartCall = null
            call.reject("Не удалось получить доступ к демонстрации экрана")
            return
        }
        val token = call.getString("token")?.takeIf { kc.i_2.p0(it) != true } ?: run {
            pendingStartCall = null
            call.reject("Не удалось получить доступ к демонстрации экрана")
            return
        }
        // `labels` is optional, and each field falls back to its own default. A partial object
        // such as one with only `title` still produces a full notification.
        val labels = call.getObject("labels")
        val notification = createNotification(
            title = labels?.getString("title") ?: "Демонстрация экрана",
            text = labels?.getString("text") ?: "Экран телефона виден участникам канала",
            channelTitle = labels?.getString("channelTitle") ?: "Демонстрация экрана",
            channelDescription = labels?.getString("channelDescription") ?: "Управление демонстрацией экрана",
        )
        val appCtx = context.applicationContext
        val preferences = sa.b_2()
        val sharedStore = ka.b_2()
        val applicationContext = appCtx.applicationContext
        // A non-Application context only logs a warning, and only when `WARN` compares at or above
        // `k_2.a`. Building the room goes on either way.
        if (applicationContext !is Application) {
            val level = ib.m_2.WARN
            if (level.compareTo(k_2.a) >= 0) {
                j_2.B(level, null, "Application context was not found, this may cause memory leaks.")
            }
        }

        // Builds the LiveKit dependency graph for the screen-sharing room.
        val overridesModule = na.e_2(sharedStore)
        val httpOverrides = na.h_2(overridesModule, 4)
        val okHttpProvider = ea.a_2.a(na.h_2(httpOverrides, 13))
        val okHttpFactory = bb.u_2(okHttpProvider, 9)
        val sharedSingleton = ea.c_2.a(na.c_2.a)
        val contextFactory = a2.e_2(applicationContext, 1)
        val contextSingleton = ea.c_2.a(la.l_2(contextFactory, 4))
        val clientProvider = ea.a_2.a(d_2(okHttpFactory, sharedSingleton, okHttpProvider, contextSingleton, 24))
        val appContextProvider = ea.a_2.a(la.l_2(contextFactory, 2))
        val audioOverrides = na.f_2(overridesModule, 0)
        val audioOptions = na.f_2(overridesModule, 6)
        val audioAttributes = na.f_2(overridesModule, 2)
        val audioAttributesFactory = ib.o_2(audioAttributes, 21)
        val audioOutputFactory = ib.o_2(audioAttributesFactory, 20)
        val audioHandlerProvider = ea.a_2.a(na.c_2.b)
        val audioHandlerOverrides = na.f_2(overridesModule, 5)
        val audioManagerProvider = ea.a_2.a(la.l_2(contextFactory, 1))
        val audioSwitchProvider =
            ea.a_2.a(d_2(audioHandlerOverrides, audioAttributesFactory, audioHandlerProvider, audioManagerProvider, 18))
        val audioRecordProvider = ea.a_2.a(na.c_2.d)
        val audioTrackProvider = ea.a_2.a(na.c_2.c)
        val audioDeviceModuleProvider = ea.a_2.a(
            h3.y0_2(
                audioOverrides,
                audioOptions,
                audioOutputFactory,
                contextFactory,
                audioHandlerProvider,
                audioSwitchProvider,
                audioRecordProvider,
                audioTrackProvider,
            ),
        )
        val eglOverrides = na.h_2(overridesModule, 3)
        val eglBaseProvider = ea.a_2.a(bb.u_2(eglOverrides, audioHandlerProvider))
        val eglContextFactory = bb.u_2(eglBaseProvider, 6)
        val encoderOverrides = na.h_2(overridesModule, 6)
        val videoEncoderFactory = na.o_2(appContextProvider, eglContextFactory, encoderOverrides, 1)
        val decoderOverrides = na.h_2(overridesModule, 5)
        val videoDecoderFactory = na.o_2(appContextProvider, eglContextFactory, decoderOverrides, 0)
        val peerConnectionOptions = g_2()
        val peerConnectionOverrides = na.f_2(overridesModule, 3)
        val peerConnectionSetupProvider = ea.a_2.a(a5.b_2(appContextProvider, peerConnectionOverrides, 27))
        val peerConnectionSetupFactory = bb.u_2(peerConnectionSetupProvider, 4)
        val peerConnectionFactoryProvider = ea.a_2.a(
            na.m_2(
                appContextProvider,
                audioDeviceModuleProvider,
                videoEncoderFactory,
                videoDecoderFactory,
                peerConnectionOptions,
                audioHandlerProvider,
                peerConnectionSetupFactory,
            ),
        )
        val peerConnectionProvider = ea.a_2.a(bb.u_2(peerConnectionFactoryProvider, 7))
        val peerConnectionSingleton = ea.c_2.a(bb.u_2(peerConnectionFactoryProvider, 8))
        val transportModule = ra.a0_2(peerConnectionProvider, peerConnectionSingleton)
        val transportFactory = b0_2(transportModule)
        val transportInstance = a2.e_2(transportFactory, 1)
        val engineDelegate = bb.u_2()
        val engineScopeProvider = ea.a_2.a(na.c_2.e)
        val engineListenerProvider = ea.a_2.a(va.y_2(engineDelegate, engineScopeProvider, 1))
        val regionProvider = ea.a_2.a(va.y_2(engineDelegate, engineScopeProvider, 0))
        val engineProvider = ea.a_2.a(
            a6.b_2(clientProvider, transportInstance, peerConnectionSingleton, engineListenerProvider, regionProvider, 8),
        )
        // `engineListenerProvider` and `regionProvider` were given `engineDelegate` before
        // `engineProvider`, which itself takes them, existed. Filling `Q` afterwards closes that
        // loop. It may be filled only once, and a second fill throws `IllegalStateException`.
        if (engineDelegate.Q != null) {
            throw IllegalStateException()
        }
        engineDelegate.Q = engineProvider
        val closeableManagerProvider = ea.a_2.a(ra.f_2.a)
        val localVideoTrackDelegate = bb.u_2()
        val localVideoTrackModule = v0_2(
            peerConnectionProvider,
            contextFactory,
            eglBaseProvider,
            closeableManagerProvider,
            localVideoTrackDelegate,
            peerConnectionSingleton,
        )
        val localVideoTrackFactory = bb.s_2(localVideoTrackModule)
        val localVideoTrackInstance = a2.e_2(localVideoTrackFactory, 1)
        // Same pattern as `engineDelegate`. `localVideoTrackModule` received
        // `localVideoTrackDelegate` before the instance it points to was made, and `Q` may only be
        // set once.
        if (localVideoTrackDelegate.Q != null) {
            throw IllegalStateException()
        }
        localVideoTrackDelegate.Q = localVideoTrackInstance
        // Takes the same six dependencies as `localVideoTrackModule`, assigned through fields `a`
        // to `f` instead of a constructor.
        val screenTrackModule = l8.p_2()
        screenTrackModule.a = peerConnectionProvider
        screenTrackModule.b = contextFactory
        screenTrackModule.c = eglBaseProvider
        screenTrackModule.d = closeableManagerProvider
        screenTrackModule.e = localVideoTrackDelegate
        screenTrackModule.f = peerConnectionSingleton
        val screenTrackFactory = bb.n(screenTrackModule)
        val screenTrackInstance = a2.e_2(screenTrackFactory, 1)
        val audioProcessingFactory = bb.u_2(peerConnectionSetupProvider, 3)
        val audioProcessingOverrides = na.f_2(overridesModule, 4)
        val audioProcessingController = a5.b_2(audioProcessingOverrides, audioDeviceModuleProvider, 26)
        val localAudioTrackModule = a6.b_2(
            audioProcessingFactory,
            audioRecordProvider,
            audioTrackProvider,
            audioProcessingController,
            peerConnectionSingleton,
            1,
        )
        val localAudioTrackFactory = bb.i_2(localAudioTrackModule)
        val localAudioTrackInstance = a2.e_2(localAudioTrackFactory, 1)
        val participantFactory = na.n(peerConnectionProvider)
        val statsProvider = ea.a_2.a(p2.d_2(engineDelegate, audioHandlerProvider, engineScopeProvider, 8))
        val statsFactory = bb.u_2(statsProvider, 12)
        val metricsProvider = ea.a_2.a(ab.c_2(engineDelegate, statsFactory, 0))
        val metricsReporterProvider = ea.a_2.a(ab.c_2(engineDelegate, statsFactory, 1))
        val localParticipantModule = ya.v_2(
            engineDelegate,
            peerConnectionProvider,
            contextFactory,
            eglBaseProvider,
            screenTrackInstance,
            localVideoTrackDelegate,
            localAudioTrackInstance,
            closeableManagerProvider,
            participantFactory,
            statsFactory,
            engineListenerProvider,
            metricsProvider,
            metricsReporterProvider,
        )
        val localParticipantFactory = y.j_2(localParticipantModule)
        val networkCallbackProvider = ea.a_2.a(la.l_2(contextFactory, 0))
        val networkOverrides = na.f_2(overridesModule, 1)
        val networkProvider =
            ea.a_2.a(a9.f_2(networkCallbackProvider, networkOverrides, audioAttributesFactory, 27))
        val e2eeOptions = oa.a_2()
        val contextModule3 = la.l_2(contextFactory, 3)
        val contextModuleFactory = ib.o_2(contextModule3, 23)
        val connectivityProvider = ea.c_2.a(a5.b_2(audioHandlerProvider, contextModuleFactory, 28))
        val clientModule = p7.h_2(okHttpProvider, sharedSingleton)
        val clientFactory = q5.a_2(clientModule, 7)
        val remoteParticipantModule = bb.u_2(peerConnectionSingleton, 0)
        val remoteParticipantFactoryModule = bb.v_2(remoteParticipantModule)
        val remoteParticipantInstance = a2.e_2(remoteParticipantFactoryModule, 1)
        val remoteTrackModule = bb.u_2(peerConnectionSingleton, 1)
        val remoteTrackFactory = bb.b0_2(remoteTrackModule)
        val remoteTrackInstance = a2.e_2(remoteTrackFactory, 1)
        val remoteParticipantsModule =
            p2.d_2(clientProvider, remoteParticipantInstance, remoteTrackInstance, 18)
        val remoteParticipantsFactory = y.j_2(remoteParticipantsModule)
        // These `get()` calls and casts produce the concrete values in the order the `w1_2`
        // constructor below expects them.
        val engine = engineDelegate.get() as io.livekit.android.room.a_2
        val eglBase = eglBaseProvider.get() as o0_2
        val closeableManager = closeableManagerProvider.get() as ra.e_2
        val defaultDispatcher = g0_2.a
        wd.b_2.q(defaultDispatcher)
        val ioDispatcher = uc.d_2.R
        wd.b_2.q(ioDispatcher)
        val network = networkProvider.get() as la.b_2
        val audioHandler = audioHandlerProvider.get() as qa.a_2
        val audioSwitch = audioSwitchProvider.get() as la.n
        val audioProcessing = audioProcessingFactory.get() as la.m_2
        val roomExtras = z9.k_2()
        val connectivity = connectivityProvider.get() as bc.c_2
        val audioDeviceModule = audioDeviceModuleProvider.get() as JavaAudioDeviceModule
        okHttpProvider.get()
        val defaultSettings = u4_2(7)
        val audioController = audioProcessingController.get() as la.d_2
        val stats = statsProvider.get() as sa.q_2
        val statsWrapper = ta.d_2(stats, 0)
        val roomStats = statsProvider.get() as sa.q_2
        val region = regionProvider.get() as va.x_2
        val metrics = metricsProvider.get() as ab.b_2
        val metricsReporter = metricsReporterProvider.get() as ab.n
        val room = w1_2(
            applicationContext,
            engine,
            eglBase,
            localParticipantFactory,
            closeableManager,
            defaultDispatcher,
            ioDispatcher,
            network,
            audioHandler,
            e2eeOptions,
            audioSwitch,
            audioProcessing,
            roomExtras,
            connectivity,
            audioDeviceModule,
            clientFactory,
            defaultSettings,
            audioController,
            statsWrapper,
            roomStats,
            region,
            metrics,
            metricsReporter,
            remoteParticipantsFactory,
        )
        room.y = false
        room.A.z = false
        room.z = preferences
        // Set before the job starts, so a repeated `start` is rejected and `stop` can find the
        // room while it is still connecting.
        screenRoom = room

        // Kept in `startJob`. On success it clears both start fields and resolves the call. On any
        // exception it undoes only the state that still refers to this call and room.
        startJob = pluginScope.launch {
            try {
                // The `u1_2` connect step for this room, `server` and `token` goes through `x_2.e`
                // before the screen-share step is attempted.
                x_2.e(u1_2(room, ka.a_2(126), server, token, null))
                // Turns on the `SCREEN_SHARE` source with a `cb.d_2` built from the consent
                // intent, the notification id and the notification. `result.Q!!` cannot fail,
                // because the null case returned earlier. The result is cast to `Boolean`.
                val started = room.A.G(
                    bb.g0_2.SCREEN_SHARE,
                    true,
                    cb.d_2(
                        result.Q!!,
                        SCREEN_CAPTURE_NOTIFICATION_ID,
                        notification,
                    ) {
                        // Launched in `pluginScope` and bound to this particular `room`. A late
                        // callback from a room that was already replaced or stopped is then
                        // dropped by the identity check in `onProjectionStopped`.
                        pluginScope.launch {
                            onProjectionStopped(room)
                        }
                    },
                ) as Boolean
                // A `false` result is turned into an exception, so it takes the same
                // reject-and-teardown path as a failed connect.
                if (!started) error("LiveKit не смог запустить демонстрацию экрана")
                pendingStartCall = null
                startJob = null
                call.resolve()
            } catch (error: Exception) {
                // The identity checks matter because `stop` may already have cleared these fields.
                // Only state that still belongs to this call and room is reset, and `r()` is
                // called only if `stopScreenShare` has not taken the room.
                if (pendingStartCall === call) pendingStartCall = null
                startJob = null
                if (screenRoom === room) {
                    screenRoom = null
                    room.r()
                }
                // Falls back to a default message when the exception message is null.
                call.reject(error.message ?: "Не удалось начать демонстрацию экрана", error)
            }
        }
    }

    /**
     * The channel is created on every start with the fixed id, at low importance and without a
     * badge. If `NotificationManager` is null, channel creation is skipped and the notification is
     * built anyway.
     */
    private fun createNotification(
        title: String,
        text: String,
        channelTitle: String,
        channelDescription: String,
    ): Notification {
        val manager = context.getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(
            NotificationChannel(
                SCREEN_CAPTURE_CHANNEL_ID,
                channelTitle,
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = channelDescription
                setShowBadge(false)
            },
        )

        // `CLEAR_TOP` with `SINGLE_TOP` brings the existing `MainActivity` forward instead of
        // stacking a new copy.
        val launchIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // The notification id doubles as the request code. `FLAG_UPDATE_CURRENT` refreshes a
        // matching `PendingIntent`, and `FLAG_IMMUTABLE` is required on Android 12 and later.
        val contentIntent = PendingIntent.getActivity(
            context,
            SCREEN_CAPTURE_NOTIFICATION_ID,
            launchIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // The notification is ongoing, in the service category, at low priority, and alerts only
        // once. `FOREGROUND_SERVICE_IMMEDIATE` shows it without the usual foreground-service
        // delay.
        return androidx.core.app.q_2(context, SCREEN_CAPTURE_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(contentIntent)
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
            .setPriority(Notification.PRIORITY_LOW)
            .setOnlyAlertOnce(true)
            .build()
    }

    /**
     * Used by `stop` and destroy before `stopScreenShare`. It passes null to `a` on `startJob` and
     * rejects any call still waiting, leaving both fields null so a new `start` is accepted.
     */
    private fun cancelPendingStart() {
        startJob?.a(null)
        startJob = null
        pendingStartCall?.reject("Запуск демонстрации экрана отменён")
        pendingStartCall = null
    }

    /**
     * Does nothing when there is no room. `screenRoom` is cleared before the suspending call, so
     * `onProjectionStopped` and the start job's catch block see no room and do not call `r()`
     * again.
     */
    private suspend fun stopScreenShare() {
        val room = screenRoom ?: return
        screenRoom = null
        try {
            room.A.G(
                bb.g0_2.SCREEN_SHARE,
                false,
                null,
            )
        } catch (error: Exception) {
            // Failures while unpublishing are ignored; the room is released below.
        } finally {
            // Runs whether or not turning off `SCREEN_SHARE` threw, so the room always gets `r()`
            // once it has been taken here.
            room.r()
        }
    }

    /**
     * Runs when the capture callback fires, for example when the user ends sharing from the system
     * UI. This is the only path that emits the `stopped` event. `stop()` only resolves its call.
     */
    private fun onProjectionStopped(room: w1_2) {
        // A room that `stopScreenShare` or a failed start already took, or a room that has been
        // replaced, is left alone.
        if (screenRoom !== room) return
        screenRoom = null
        room.r()
        notifyListeners("stopped", JSObject())
    }

    companion object {
        /**
         * The same id is used both to create the channel and by the notification builder, so the
         * two must stay equal.
         */
        private const val SCREEN_CAPTURE_CHANNEL_ID = "voice_screen_share"
        /**
         * Used as the notification id given to `cb.d_2` and as the `PendingIntent` request code.
         */
        private const val SCREEN_CAPTURE_NOTIFICATION_ID = 7406
    }
}
