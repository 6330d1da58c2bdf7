/*
 * Packs one deferred call into a Runnable: the constructor stores two untyped arguments and an
 * integer selector, and run() casts both arguments to the types the chosen branch expects, then
 * performs that branch's action. The branches forward sources to consumers, tear down a camera
 * runtime, close session tasks, forward media metrics and player events to library helpers,
 * resolve result callbacks with values or errors, and keep camera listener and tracker state. Each
 * instance runs one branch, and nothing is shared between branches except the locks that some of
 * them take. If caseId is paired with the wrong argument types, the casts throw ClassCastException
 * only when run() executes.
 */
package app.delegates

import activity.BackDispatcher
import activity.HostActivity

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.metrics.NetworkEvent
import android.media.metrics.PlaybackErrorEvent
import android.media.metrics.PlaybackMetrics
import android.media.metrics.PlaybackStateEvent
import android.media.metrics.TrackChangeEvent

import androidx.concurrent.futures.k_2
import androidx.core.view.o_2
import androidx.lifecycle.g0_2
import androidx.lifecycle.h0_2
import androidx.media3.common.SimpleBasePlayer
import androidx.media3.common.audio.AudioManagerCompat
import androidx.media3.common.util.ConditionVariable
import androidx.media3.exoplayer.analytics.MediaMetricsListener
import androidx.media3.exoplayer.video.spherical.SphericalGLSurfaceView

import camera.CameraHandle
import camera.CameraListener
import camera.CameraState
import camera.CameraTracker
import camera.CameraUnit
import camera.DeferrableSurface
import camera.SourceConsumer
import camera.StatesListener

import com.getcapacitor.PluginCall
import com.getcapacitor.community.safearea.SafeAreaPlugin
import com.getcapacitor.cordova.MockCordovaWebViewImpl
import com.google.common.util.concurrent.i0_2
import com.google.common.util.concurrent.x_2

import handlers.PendingRequest
import jobs.WorkItem
import kotlin.jvm.internal.t_2
import org.apache.cordova.j0_2
import payloads.ErrorInfo
import results.ResultCallback
import results.StatusResult
import results.ValueResult
import state.StatesConsumer
import tasks.CallbackTask

/**
 * Runnable that performs one of several deferred calls on [first] and [second], selected by [caseId].
 */
class DispatchTask(
    val first: Any?,
    val second: Any?,
    val caseId: Int,
) : Runnable {

    /**
     * No lock is held for the whole method, so each branch takes only the locks written inside it,
     * on whatever thread runs this Runnable.
     */
    override fun run() {
        when (caseId) {
            // Hands the image source to the consumer, and case 3 does the same with a frame
            // source.
            0 ->run{
                val source = this.first as ImageSource
                val consumer = this.second as SourceConsumer
                consumer.accept(source)
            }
            1 ->run{
                // Tears down a camera runtime in a fixed order. Registry state is wiped under its
                // lock, the monitor is released, the executor and handler thread are stopped, and
                // only then is the completer called with null.
                val runtime = this.first as CameraRuntime
                val completer = this.second as k_2
                val controller = runtime.controller
                val registry = controller.registry
                synchronized(registry.lock) {
                    registry.entries.clear()
                    registry.listeners.clear()
                    registry.callbacks.clear()
                    registry.states.clear()
                    // openCount is reset together with the four collections inside the same lock,
                    // so a reader that takes this lock sees either the full old state or the empty
                    // one.
                    registry.openCount = 0
                }
                controller.monitor.release()
                val handlerThread = runtime.handlerThread
                // Without a handler thread, the executor is left as it is, and only the registry
                // and monitor are reset.
                if (handlerThread != null) {
                    val executor = runtime.executor
                    if (executor is ShutdownableExecutor) {
                        synchronized(executor.lock) {
                            // The isShutdown check and the shutdown call sit under one executor
                            // lock, so two teardowns taking that lock cannot both pass the check.
                            if (!executor.delegate.isShutdown) {
                                executor.delegate.shutdown()
                            }
                        }
                    }
                    handlerThread.quit()
                }
                // Runs last, after every teardown step above has returned.
                completer.a(null)
            }
            2 ->run{
                val firstTask = this.first as SessionTask
                // The second task may be null, and then only the first is closed.
                val secondTask = this.second as SessionTask?
                firstTask.close()
                secondTask?.close()
            }
            3 ->run{
                val source = this.first as FrameSource
                val consumer = this.second as SourceConsumer
                consumer.accept(source)
            }
            4 ->run{
                val queue = this.first as UpdateQueue
                val update = this.second as Update
                queue.deliver(update)
            }
            // Cases 5 to 12 pass the pair unchanged to a static helper on the named library class.
            5 ->SimpleBasePlayer.g0(this.first as SimpleBasePlayer, this.second as i0_2)
            6 ->AudioManagerCompat.a(this.first as Context, this.second as ConditionVariable)
            7 ->MediaMetricsListener.d(this.first as MediaMetricsListener, this.second as TrackChangeEvent)
            8 ->MediaMetricsListener.c(this.first as MediaMetricsListener, this.second as NetworkEvent)
            9 ->MediaMetricsListener.a(this.first as MediaMetricsListener, this.second as PlaybackErrorEvent)
            10 ->MediaMetricsListener.b(this.first as MediaMetricsListener, this.second as PlaybackMetrics)
            11 ->MediaMetricsListener.e(this.first as MediaMetricsListener, this.second as PlaybackStateEvent)
            12 ->SphericalGLSurfaceView.b(this.first as SphericalGLSurfaceView, this.second as SurfaceTexture)
            // Resolves the callback with the s field of the t_2 argument, as case 21 does through
            // a CallbackTask.
            13 ->(this.first as ResultCallback).resolve((this.second as t_2).s)
            14 ->run{
                val callback = this.first as ResultCallback
                // The message may be null, and it is wrapped in ErrorMessage as is, with no
                // fallback text.
                val message = (this.second as Exception).message
                callback.resolve(ErrorMessage(message))
            }
            15 ->run{
                val hostActivity = this.first as HostActivity
                val backDispatcher = this.second as BackDispatcher
                hostActivity.lifecycle.a(o_2(backDispatcher, hostActivity, 1))
            }
            // The second argument goes to resolve without any cast, so any value, null included,
            // is accepted.
            16 ->(this.first as ResultCallback).resolve(this.second)
            17 ->SafeAreaPlugin.c(this.first as SafeAreaPlugin, this.second as PluginCall)
            18 ->MockCordovaWebViewImpl.CapacitorEvalBridgeMode.a(
                this.first as MockCordovaWebViewImpl.CapacitorEvalBridgeMode,
                this.second as j0_2,
            )
            19 ->(this.first as x_2<*, *>).h(this.second as WorkItem)
            20 ->run{
                val task = this.first as CallbackTask
                val result = this.second as ValueResult
                // Cases 20 to 22 differ only in what they hand to the task's callback: the raw
                // ValueResult, the s field of a t_2, or an ErrorInfo.
                task.callback().onResult(result)
            }
            21 ->run{
                val task = this.first as CallbackTask
                val ref = this.second as t_2
                task.callback().resolve(ref.s)
            }
            22 ->run{
                val task = this.first as CallbackTask
                val info = this.second as ErrorInfo
                task.callback().resolve(info)
            }
            23 ->run{
                val request = this.first as PendingRequest
                val result = this.second as StatusResult
                request.callback.onResult(result)
            }
            24 ->run{
                val camera = this.first as CameraHandle
                val observer = this.second as h0_2
                camera.info().stateData().i(observer)
            }
            25 ->run{
                val unit = this.first as CameraUnit
                val listener = this.second as CameraListener
                unit.listeners().remove(listener)
            }
            26 ->run{
                val tracker = this.first as CameraTracker
                val camera = this.second as CameraHandle
                // Removal and the emptiness check form one step for callers that also take the
                // tracker lock.
                synchronized(tracker.lock) {
                    tracker.cameras.remove(camera)
                    if (tracker.cameras.isEmpty()) {
                        // Precondition: releaseCompleter is non-null whenever the last camera is
                        // removed, or the !! throws NullPointerException. For example, with two
                        // cameras the first removal only shrinks the set, and the second completes
                        // the completer and clears both fields.
                        tracker.releaseCompleter!!.a(null)
                        tracker.releaseCompleter = null
                        tracker.releaseFuture = null
                    }
                }
            }
            27 ->
                run{
                    val deferrableSurface = this.first as DeferrableSurface
                    val stackTrace = this.second as String
                    try {
                        // Blocks until the surface's termination future completes, and only a
                        // normal completion counts as a clean termination.
                        deferrableSurface.terminationFuture.get()
                        // The active count is decremented only on this path, so a failed
                        // termination leaves it unchanged, while the total count is only read.
                        deferrableSurface.logCounts(
                            DeferrableSurface.activeCount.decrementAndGet(),
                            DeferrableSurface.totalCount.get(),
                            "Surface terminated",
                        )
                    } catch (exception: Exception) {
                        // The stack trace string passed as the second argument is appended
                        // verbatim after the surface description.
                        Logger.warn(
                            "DeferrableSurface",
                            "Unexpected surface termination for " +
                                deferrableSurface +
                                "\nStack Trace:\n" +
                                stackTrace,
                        )
                        // closed and useCount are read under the surface lock so the message shows
                        // one consistent pair, and the caught exception is kept as the cause.
                        synchronized(deferrableSurface.lock) {
                            throw IllegalArgumentException(
                                String.format(
                                    "DeferrableSurface %s [closed: %b, use_count: %s] terminated with unexpected exception.",
                                    deferrableSurface,
                                    deferrableSurface.closed,
                                    deferrableSurface.useCount,
                                ),
                                exception,
                            )
                        }
                    }
                }
            28 ->
                run{
                    val observer = this.first as StateObserver
                    val consumer = this.second as StatesConsumer
                    // The live data's current value is cast to a nullable CameraState, and when it
                    // is null the consumer is not called.
                    val cameraState = (observer.liveData as g0_2).d() as CameraState?
                    if (cameraState != null) {
                        consumer.accept(cameraState.effectiveStates)
                    }
                }
            else ->
                run{
                    // Notifies the entry's listener of the current effective states.
                    val entry = this.first as Map.Entry<*, *>
                    // Any caseId not matched above, negative values included, runs this branch.
                    val cameraState = this.second as CameraState
                    // The listener is the entry's key, and the entry's value is never read.
                    val listener = entry.key as StatesListener
                    listener.onStates(cameraState.effectiveStates)
                }
        }
    }
}
