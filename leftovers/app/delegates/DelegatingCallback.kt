/*
 * Adapts one object to many callback interfaces. Each callback casts the immutable target to the
 * type that callback needs and either forwards the call or runs a fixed routine on it. Where one
 * interface serves several uses, kind picks the branch. The class keeps no state of its own.
 * Locking and ordering come from the target's own locks and database transactions. A target whose
 * type does not match the branch chosen by kind fails with ClassCastException only when the
 * callback fires, not when the object is built.
 */
package app.delegates

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.util.Log
import android.view.View

import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.media3.common.FlagSet
import androidx.media3.common.Player
import androidx.media3.common.SimpleBasePlayer
import androidx.media3.common.TrackGroup
import androidx.media3.common.util.Consumer
import androidx.media3.common.util.ListenerSet
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.container.ReorderingBufferQueue
import androidx.media3.datasource.ByteArrayDataSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.trackselection.RandomTrackSelection
import androidx.media3.exoplayer.trackselection.TrackSelectionUtil
import androidx.media3.extractor.BinarySearchSeeker
import androidx.media3.extractor.FlacStreamMetadata
import androidx.media3.extractor.mp4.FragmentedMp4Extractor
import androidx.media3.extractor.text.CuesWithTiming
import androidx.media3.extractor.text.SubtitleExtractor

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin
import com.getcapacitor.community.safearea.SafeAreaPlugin
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.common.util.concurrent.ListenableFuture
import com.google.firebase.encoders.EncodingException

import callbacks.SuccessCallback
import credentials.CredentialCallback
import functions.Action
import functions.Callback
import futures.CompletedFuture
import handlers.IndexedHandler
import imaging.CameraHandle
import imaging.CameraRegistry
import imaging.ImageAvailableListener
import imaging.ImageSource
import messages.ErrorMessages
import metrics.DropReason
import persistence.EventDatabase
import proto.UploadResponse
import registry.ListenerRegistry
import reporting.ErrorReporter
import result.ResultCallback
import runtime.TransportTarget
import scanner.ScanErrorCallback
import scheduling.UploadTask
import state.ObservedValue
import surface.PendingSurface
import surface.SurfaceOutputHandle
import synchronization.CriticalSection
import text.CueSink
import transport.BackendResponse
import transport.HttpBackend

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * One callback object for many callback interfaces; [kind] selects the behaviour and
 * [target] is the object the call is forwarded to.
 */
class DelegatingCallback(val target: Any, val kind: Int) : CallbackToFutureAdapter.Resolver, PacketSink, ImageAvailableListener,
    ListenerSet.IterationFinishedEvent, ByteArrayDataSource.UriResolver, DefaultTrackSelector.TrackInfo.Factory,
    TrackSelectionUtil.AdaptiveTrackSelectionFactory, BinarySearchSeeker.SeekTimestampConverter,
    ReorderingBufferQueue.OutputConsumer, Consumer, OnSuccessListener, OnCompleteListener, OnApplyWindowInsetsListener,
    ResultCallback, CriticalSection, OnFailureListener {

    /**
     * With kind 2, the collector's pendingCount is raised under its lock before imageIncoming runs
     * outside the lock, so the count is already up when the image is handled. Any other kind only
     * makes sure no image was left acquired.
     */
    override fun onImageAvailable(image: ImageSource) {
        when (kind) {
            2 -> {
                val collector = target as ImageCollector
                synchronized(collector.lock) {
                    collector.pendingCount++
                }
                collector.imageIncoming(image)
                return
            }
            else -> {
                (target as CompositeNode).javaClass
                // IllegalStateException from acquire is swallowed, so a source that can no longer
                // hand out images is treated like one that has none.
                try {
                    val acquiredImage: AutoCloseable? = image.acquire()
                    // A non-null result means an image was taken out of the source. It is closed
                    // at once so its buffer goes back to the source.
                    if (acquiredImage != null) {
                        Trace.prepare()
                        Trace.warn("CaptureNode", "Discarding ImageProxy which was inadvertently acquired: $acquiredImage")
                        acquiredImage.close()
                    }
                } catch (ignored: IllegalStateException) {
                }
                return
            }
        }
    }

    /**
     * Kind 9 forwards the cues to the extractor. Every other kind hands them to a CueSink. In both
     * cases the argument must be a CuesWithTiming.
     */
    override fun accept(cues: Any?) {
        when (kind) {
            9 -> SubtitleExtractor.a(target as SubtitleExtractor, cues as CuesWithTiming)
            else -> (target as CueSink).onCues(cues as CuesWithTiming)
        }
    }

    /**
     * The ObservedValue's current value is read on each call, so if it has been replaced with
     * another Action, the new one receives the result.
     */
    override fun onResult(result: Any?) {
        ((target as ObservedValue).value as Action).invoke(result)
    }

    override fun deliver(value: Packet) {
        (target as PacketSink).deliver(value)
    }

    override fun consume(timeUs: Long, parsableByteArray: ParsableByteArray) {
        FragmentedMp4Extractor.c(target as FragmentedMp4Extractor, timeUs, parsableByteArray)
    }

    override fun create(rendererIndex: Int, trackGroup: TrackGroup, formatSupport: IntArray): List<*> {
        return DefaultTrackSelector.b(target as DefaultTrackSelector.Parameters, rendererIndex, trackGroup, formatSupport)
    }

    override fun createAdaptiveTrackSelection(definition: ExoTrackSelection.Definition): ExoTrackSelection {
        return RandomTrackSelection.Factory.a(target as RandomTrackSelection.Factory, definition)
    }

    /**
     * Runs a unit of work chosen by kind and returns its result. Kinds 22 to 24 each open their
     * own SQLite transaction and return from inside try/finally. If any step throws,
     * setTransactionSuccessful is skipped and endTransaction rolls the work back.
     */
    override fun execute(): Any? {
        when (kind) {
            22 -> {
                val eventDatabase = target as EventDatabase
                eventDatabase.javaClass
                // Starts a fresh RecordingTask with an empty source list. This task and an empty
                // map go to the row handler along with the store.
                val recordingTask = RecordingTask()
                recordingTask.window = null
                recordingTask.source = ArrayList<Any?>()
                recordingTask.sink = null
                recordingTask.label = ""
                val map = HashMap<Any?, Any?>()
                val database: SQLiteDatabase = eventDatabase.getDatabase()
                database.beginTransaction()
                try {
                    // withCursor runs the handler over every dropped-event row and returns what
                    // the handler builds. That value is only returned after the transaction is
                    // marked successful.
                    val metrics = EventDatabase.withCursor(
                        database.rawQuery(
                            "SELECT log_source, reason, events_dropped_count FROM log_event_dropped",
                            arrayOf<String>()
                        ),
                        androidx.media3.exoplayer.source.i_2(eventDatabase, map, recordingTask, 6)
                    )
                    database.setTransactionSuccessful()
                    return metrics
                } finally {
                    database.endTransaction()
                }
            }

            23 -> {
                val eventStore = target as EventDatabase
                // Rows older than the store's cleanup age are affected. For example, with clock
                // time 1,000,000 ms and cleanupAgeMillis 600,000, the cutoff is 400,000 and only
                // events stamped below it are counted and removed.
                val cutoffMillis: Long = eventStore.clock.getTime() - eventStore.config.cleanupAgeMillis
                val database: SQLiteDatabase = eventStore.getDatabase()
                database.beginTransaction()
                try {
                    // The same argument array feeds both the count query and the delete, so both
                    // use exactly the same cutoff.
                    val args = arrayOf<String>(cutoffMillis.toString())
                    val cursor: Cursor = database.rawQuery(
                        "SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name",
                        args
                    )
                    try {
                        // Each row is one transport's count of old events. It is recorded as
                        // dropped with MESSAGE_TOO_OLD before the delete, because after the delete
                        // those rows can no longer be counted.
                        while (cursor.moveToNext()) {
                            val droppedCount: Int = cursor.getInt(0)
                            val transportName: String? = cursor.getString(1)
                            eventStore.recordDroppedEvents(droppedCount, DropReason.MESSAGE_TOO_OLD, transportName)
                        }
                    } finally {
                        cursor.close()
                    }
                    // Returns the number of deleted rows, which is the total across all transports
                    // counted above.
                    val deleteCount: Int = database.delete(
                        "events",
                        "timestamp_ms < ?",
                        args
                    )
                    database.setTransactionSuccessful()
                    return deleteCount
                } finally {
                    database.endTransaction()
                }
            }

            24 -> {
                val eventStore = (target as UploadTask).eventStore as EventDatabase
                val database: SQLiteDatabase = eventStore.getDatabase()
                database.beginTransaction()
                try {
                    // Clearing the dropped-event counts and stamping last_metrics_upload_ms in one
                    // transaction means either both changes happen or neither does.
                    database.compileStatement("DELETE FROM log_event_dropped").execute()
                    database.compileStatement(
                        "UPDATE global_log_event_state SET last_metrics_upload_ms=" + eventStore.clock.getTime()
                    ).execute()
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                return null
            }

            else -> {
                val recordingTask = target as RecordingTask
                // The transport targets come from a transaction on the store. Each target is then
                // scheduled on the sink outside that transaction.
                val targets = (recordingTask.source as EventDatabase).inTransaction(IndexedHandler(5)) as Iterable<TransportTarget>
                for (transportTarget in targets) {
                    (recordingTask.sink as CompositeNode).schedule(transportTarget, 1, false)
                }
                return null
            }
        }
    }

    /**
     * Posts the gzip-compressed, JSON-encoded payload and turns the outcome into a
     * BackendResponse. A response that holds only a status code carries no redirect URL and a wait
     * of 0.
     */
    @Throws(IOException::class)
    fun sendRequest(request: CompositeNode): BackendResponse {
        val httpBackend = target as HttpBackend
        val url: URL = request.url as URL
        val requestTag = "TRuntime." + "CctTransportBackend"
        if (Log.isLoggable(requestTag, Log.INFO)) {
            Log.i(requestTag, String.format("Making request to: %s", url))
        }
        val httpURLConnection = url.openConnection() as HttpURLConnection
        // The connect timeout is fixed at 30,000 ms. The read timeout comes from the backend.
        httpURLConnection.setConnectTimeout(30000)
        httpURLConnection.setReadTimeout(httpBackend.readTimeout)
        httpURLConnection.setDoOutput(true)
        // Redirects are not followed automatically. Codes 301, 302 and 307 are returned to the
        // caller together with their Location URL.
        httpURLConnection.setInstanceFollowRedirects(false)
        httpURLConnection.setRequestMethod("POST")
        httpURLConnection.setRequestProperty("User-Agent", String.format("datatransport/%s %s/%s", "3.1.9", "android", ""))
        httpURLConnection.setRequestProperty("Content-Encoding", "gzip")
        httpURLConnection.setRequestProperty("Content-Type", "application/json")
        httpURLConnection.setRequestProperty("Accept-Encoding", "gzip")
        // The API key header is only set when the request carries a key.
        val apiKey = request.apiKey as String?
        if (apiKey != null) {
            httpURLConnection.setRequestProperty("X-Goog-Api-Key", apiKey)
        }
        try {
            // Closing the gzip stream before the connection's stream writes the gzip trailer, so
            // the body is complete before the response code is read.
            httpURLConnection.getOutputStream().use { outputStream ->
                GZIPOutputStream(outputStream).use { gzipStream ->
                    httpBackend.encoder.encode(request.payload, BufferedWriter(OutputStreamWriter(gzipStream)))
                }
            }
        } catch (e: ConnectException) {
            Trace.error("CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return BackendResponse(500, null, 0L)
        } catch (e: UnknownHostException) {
            Trace.error("CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return BackendResponse(500, null, 0L)
        } catch (e: EncodingException) {
            Trace.error("CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return BackendResponse(400, null, 0L)
        } catch (e: IOException) {
            Trace.error("CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return BackendResponse(400, null, 0L)
        }
        // An IOException thrown while reading the status is not caught here and reaches the
        // caller, as the @Throws declaration allows.
        val responseCode: Int = httpURLConnection.getResponseCode()
        val statusTag = "TRuntime." + "CctTransportBackend"
        if (Log.isLoggable(statusTag, Log.INFO)) {
            Log.i(statusTag, String.format("Status Code: %d", responseCode))
        }
        Trace.debug("CctTransportBackend", "Content-Type: %s", httpURLConnection.getHeaderField("Content-Type"))
        Trace.debug("CctTransportBackend", "Content-Encoding: %s", httpURLConnection.getHeaderField("Content-Encoding"))
        if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
            val location: String? = httpURLConnection.getHeaderField("Location")
            return BackendResponse(responseCode, URL(location), 0L)
        }
        // Any status other than 200 and the three redirect codes is passed through with no body
        // read.
        if (responseCode != 200) {
            return BackendResponse(responseCode, null, 0L)
        }
        // The body is gunzipped only when the server labels it gzip. The parsed waitMillis becomes
        // the response's wait time.
        return httpURLConnection.getInputStream().use { inputStream ->
            (if ("gzip" == httpURLConnection.getHeaderField("Content-Encoding")) GZIPInputStream(inputStream) else inputStream).use { bodyStream ->
                BackendResponse(
                    responseCode,
                    null,
                    UploadResponse.parse(BufferedReader(InputStreamReader(bodyStream))).waitMillis
                )
            }
        }
    }

    /** Removes the first registered occurrence of the target callback from the shared listener list. */
    fun unregister() {
        // The cast fails before the lock is taken if the target is not a Callback.
        val callback = target as Callback
        synchronized(ListenerRegistry.lock) {
            // Subtracting from the Iterable builds a new list without the first match, so readers
            // holding the old list reference keep an unchanged snapshot. The read and the
            // reassignment happen under the lock so concurrent removals cannot overwrite each
            // other.
            ListenerRegistry.listeners = (ListenerRegistry.listeners as Iterable<Any?>) - callback
        }
    }

    /**
     * Hands the completer of a new future to the target chosen by kind. The returned string serves
     * only as the future's debug label.
     */
    override fun attachCompleter(completer: CallbackToFutureAdapter.Completer): Any {
        return when (kind) {
            0 -> {
                val cameraRuntime = target as CameraRuntime
                // The coordinator is stopped before the cameras are released.
                cameraRuntime.coordinator.stop()
                val registry = cameraRuntime.cameraRegistry
                val future: ListenableFuture = synchronized(registry.lock) {
                    // When no cameras are registered, the existing deinit future is reused, or an
                    // already-completed one if none exists. Either way, nothing is released.
                    if (registry.cameras.isEmpty()) {
                        registry.deinitFuture ?: CompletedFuture.EMPTY
                    } else {
                        var deinitFuture: androidx.concurrent.futures.n_2? = registry.deinitFuture
                        if (deinitFuture == null) {
                            // The new deinit future is built with a kind-21 callback on the
                            // registry, so its completer is stored in registry.deinitCompleter.
                            // Stored in the registry, the future is reused by later calls made
                            // while cameras remain.
                            deinitFuture = ErrorMessages.getFuture(DelegatingCallback(registry, 21))
                            registry.deinitFuture = deinitFuture
                        }
                        // Cameras move to releasingCameras before their release starts. Each
                        // release future gets a listener on the direct executor, and the map is
                        // cleared inside the same lock.
                        registry.releasingCameras.addAll(registry.cameras.values)
                        (registry.cameras.values as Collection<CameraHandle>).forEach {
                            it.release().addListener(DispatchTask(registry, it, 26), ErrorReporter.directExecutor())
                        }
                        registry.cameras.clear()
                        deinitFuture
                    }
                }
                // Once the deinit future finishes, a task on the runtime executor receives this
                // call's completer.
                future.addListener(
                    DispatchTask(
                        cameraRuntime,
                        completer,
                        1
                    ), cameraRuntime.executor
                )
                "CameraX shutdownInternal"
            }

            21 -> {
                val cameraRegistry = target as CameraRegistry
                // The completer is stored under the registry lock, the same lock the kind-0 branch
                // holds while reading deinitFuture.
                synchronized(cameraRegistry.lock) {
                    cameraRegistry.deinitCompleter = completer
                    completer
                }
                "CameraRepository-deinit"
            }

            26 -> {
                val pendingSurface = target as PendingSurface
                // The pending surface keeps the completer so it can settle the future later. The
                // label includes the surface's hash code to tell futures apart.
                pendingSurface.completer = completer
                "SettableFuture hashCode: " + pendingSurface.hashCode()
            }

            else -> {
                val surfaceOutput = target as SurfaceOutputHandle
                surfaceOutput.closeCompleter = completer
                "SurfaceOutputImpl close future complete"
            }
        }
    }

    /**
     * Forwards each listener notification to the player together with the event flags.
     */
    override fun invoke(listener: Any?, flags: FlagSet) {
        SimpleBasePlayer.x(target as SimpleBasePlayer, listener as Player.Listener, flags)
    }

    override fun onComplete(task: Task) {
        PushNotificationsPlugin.c(target as PushNotificationsPlugin, task)
    }

    /**
     * The failure is logged only when its message is non-null. notifyFailure runs either way.
     */
    override fun onFailure(e: Exception) {
        val callback: ScanErrorCallback = target as ScanErrorCallback
        e.message?.let { message ->
            Log.e("OSBARCMLKitHelper", message)
        }
        callback.notifyFailure()
    }

    /**
     * Kinds 11 through 14 deliver the result to a CredentialCallback. Every other kind expects a
     * SuccessCallback.
     */
    override fun onSuccess(result: Any?) {
        when (kind) {
            11, 12, 13, 14 -> (target as CredentialCallback).invoke(result)
            else -> (target as SuccessCallback).invoke(result)
        }
    }

    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        return SafeAreaPlugin.f(target as SafeAreaPlugin, view, insets)
    }

    override fun resolve(uri: Uri): ByteArray? {
        return ByteArrayDataSource.b(target as ByteArray, uri)
    }

    /**
     * Seek positions are converted to FLAC sample numbers using the stream's sample rate. For
     * example, at 44,100 Hz, 1,000,000 µs maps to sample 44,100.
     */
    override fun timeUsToTargetTime(timeUs: Long): Long {
        return (target as FlacStreamMetadata).getSampleNumber(timeUs)
    }
}
