/*
 * Runs one of six coroutine bodies, chosen by caseIndex. Cases 0 and 1 collect an upstream flow
 * into a shared state object according to a command. Cases 2 and 3 resolve or reject a PluginCall
 * from a controller Result. Case 4 and the fallback case stream file bytes in chunks to a
 * collector. invoke never runs the instance it is called on: it clones it through create and runs
 * execute on the clone, so the stored fields act as a template. Case 1 builds a case-0 instance as
 * its action, and case 4 builds a case-5 instance for non-local files.
 */
package app.filesystem.flow

import android.content.ContentResolver
import android.media.MediaScannerConnection
import android.net.Uri
import app.filesystem.flow.b0_2
import app.filesystem.flow.j0_2
import app.filesystem.flow.l0_2
import app.filesystem.flow.m0_2
import app.filesystem.flow.n_2
import app.filesystem.flow.o0_2
import app.filesystem.flow.p0_2
import app.filesystem.flow.q0_2
import app.filesystem.flow.t0_2
import app.filesystem.flow.v0_2
import app.filesystem.flow.v_2
import calls.CallResults
import chunks.LocalChunkReader
import com.capacitorjs.plugins.filesystem.FilesystemPlugin
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import content.ContentUriCleanup
import controller.FilesystemController
import flows.BlockFlow
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import model.ChunkReadOptions
import model.FileType
import model.LocalFile
import model.NotAFileException
import model.PathLocation
import model.ResolvedFile
import model.StreamOpenException
import model.WriteMode
import options.ReadFileRequest
import options.WriteFileRequest
import support.FilesystemSupport
import targets.FileLocation
import uris.ContentUriHelper

// Several coroutine bodies sharing one class; caseIndex selects the body, input is the
// value the body is invoked with.
class FilesystemTaskCoroutine private constructor(
    @JvmField val caseIndex: Int,
    @JvmField var input: Any?,
    @JvmField val argument: Any?,
    @JvmField val target: Any?,
    @JvmField val extra: Any?,
) : (Any?, Continuation<Any?>) -> Any? {

    /**
     * Case 1 keeps started in input, because create for case 1 copies input over instead of taking
     * the invocation value.
     */
    constructor(started: q0_2, upstream: Flow<Any?>, state: t0_2, initialValue: Float?) :
        this(1, started, upstream, state, initialValue)

    /**
     * Every other case starts with input null; create fills it with the invocation value.
     */
    constructor(argument: Any?, target: Any?, extra: Any?, caseIndex: Int) :
        this(caseIndex, null, argument, target, extra)

    /**
     * Case 1 copies all stored fields and ignores value; every other case copies argument, target
     * and extra and stores value as input, so each invocation gets its own instance.
     */
    fun create(value: Any?): FilesystemTaskCoroutine =
        when (caseIndex) {
            1 -> FilesystemTaskCoroutine(input as q0_2, argument as Flow<Any?>, target as t0_2, extra as Float?)
            else -> FilesystemTaskCoroutine(argument, target, extra, caseIndex).also { it.input = value }
        }

    override fun invoke(value: Any?, completion: Continuation<Any?>): Any? {
        val task = create(value)
        // Starts execute on the clone without interception; the return is either the finished
        // result or the suspension marker, and in the second case completion is resumed later.
        return (suspend { task.execute() }).startCoroutineUninterceptedOrReturn(completion)
    }

    private suspend fun execute() {
        when (this.caseIndex) {
            0 -> {
                val upstream = argument as Flow<Any?>
                val state = target as t0_2
                // Ordinal 0 collects upstream into state, 1 does nothing, and 2 passes
                // initialValue to state.g.
                when ((input as l0_2).ordinal) {
                    0 -> upstream.collect(state)
                    1 -> {}
                    2 -> {
                        val initialValue = extra as Float?
                        if ((initialValue as Any?) === j0_2.a) {
                            throw UnsupportedOperationException("MutableStateFlow.resetReplayCache is not supported")
                        }
                        state.g(null, initialValue)
                    }
                    else -> throw NoWhenBranchMatchedException()
                }
            }

            1 -> {
                val started = input as q0_2
                val upstream = argument as Flow<Any?>
                val state = target as t0_2
                // When started is m0_2.a, collection starts at once. For any value other than
                // m0_2.b, commands are derived from state.f() and drive the case-0 action. For
                // m0_2.b, j0_2.h runs on state.f() before collection starts.
                if (started === m0_2.a) {
                    upstream.collect(state)
                } else if (started !== m0_2.b) {
                    val subscriptions = state.f()
                    val commands = cb.j(o0_2(started, null), subscriptions, EmptyCoroutineContext, Channel.BUFFERED, ab.a_2.SUSPEND)
                    val distinctCommands = j0_2.f(j0_2.f(n_2(commands, p0_2(2, null, 0))))
                    // Case-0 template; create sets its input to the value it is invoked with.
                    val action = FilesystemTaskCoroutine(upstream, state, extra as Float?, 0)
                    j0_2.d(cb.j(v_2(action, null), distinctCommands, EmptyCoroutineContext, Channel.BUFFERED, ab.a_2.SUSPEND), 0)
                        .collect(cb.n_2.s)
                } else {
                    j0_2.h(state.f(), b0_2(2, null))
                    upstream.collect(state)
                }
            }

            2 -> {
                val call = extra as PluginCall
                val file = input as ResolvedFile
                val filesystemPlugin = argument as FilesystemPlugin
                // readFile yields a Result: on success the data is resolved under the "data" key,
                // and on failure the call is rejected with an error mapped from its method name.
                val result = filesystemPlugin.getController().readFile(file, (target as ReadFileRequest).readOptions)
                result.onSuccess { data ->
                    val jsObject = JSObject()
                    jsObject.putOpt("data", data)
                    CallResults.resolve(call, jsObject, 2)
                }
                result.exceptionOrNull()?.let { error ->
                    CallResults.reject(call, FilesystemSupport.mapError(call.methodName, error))
                }
            }

            3 -> {
                val call = extra as PluginCall
                val writeOptions = (target as WriteFileRequest).writeOptions
                val filesystemPlugin = argument as FilesystemPlugin
                val file = input as ResolvedFile
                val result = filesystemPlugin.getController().writeFile(file, writeOptions)
                result.onSuccess { uri ->
                    if (file.needsMediaScan()) {
                        val path = uri.path
                        if (path != null) {
                            MediaScannerConnection.scanFile(filesystemPlugin.context, arrayOf(path), null, null)
                        }
                    }
                    CallResults.resolve(
                        call,
                        if (writeOptions.mode != WriteMode.APPEND) android.support.v4.media.session.h_2.o(uri) else null,
                        2
                    )
                }
                result.exceptionOrNull()?.let { error ->
                    CallResults.reject(call, FilesystemSupport.mapError(call.methodName, error))
                }
            }

            4 -> {
                val options = argument as ChunkReadOptions
                val controller = target as FilesystemController
                val collector = input as FlowCollector<Any?>
                // The offset and length are checked before the location is resolved.
                FileLocation.checkRange(options.offset, options.length)
                val resolver = controller.pathResolver
                val location = extra as FileLocation
                // A ResolvedFile is used as it is; a PathLocation goes through the controller's
                // resolver, and a failure stays inside the Result.
                var resolved: Result<ResolvedFile> = when (location) {
                    is ResolvedFile -> Result.success(location)
                    is PathLocation -> resolver.resolve(location)
                    else -> throw NoWhenBranchMatchedException()
                }
                // Directories cannot be read in chunks.
                val candidate = resolved.getOrNull()
                if (candidate is LocalFile && candidate.type == FileType.DIRECTORY) {
                    resolved = Result.failure(NotAFileException())
                }
                // Throws either the resolver's failure or NotAFileException for a directory.
                val file = resolved.getOrThrow()
                // Local files are read straight from fullPath. Any other file is read through a
                // case-5 instance on its content uri, with ContentUriCleanup attached by n_2.
                val chunks: Flow<Any?> = if (file is LocalFile) {
                    j0_2.j(BlockFlow(LocalChunkReader(file.fullPath, options, null, 10)), fb.d_2.R)
                } else {
                    val helper = controller.contentUriHelper
                    val uri = file.toUri()
                    val contentChunks = j0_2.j(BlockFlow(FilesystemTaskCoroutine(helper, uri, options, 5)), fb.d_2.R)
                    n_2(contentChunks, ContentUriCleanup(helper, uri, null))
                }
                // A v0_2 collector does not receive chunks; its stored s is thrown instead.
                if (collector is v0_2) {
                    throw collector.s
                }
                chunks.collect(collector)
            }

            else -> {
                val collector = input as FlowCollector<Any?>
                // A null stream from the resolver becomes StreamOpenException.
                val stream = ((argument as ContentUriHelper).contentResolver as ContentResolver)
                    .openInputStream(target as Uri)
                    ?: throw StreamOpenException(null)
                // use closes the stream even when readChunks throws.
                stream.use {
                    // Reads with a block size of 8192 under the given options and hands each chunk
                    // to the collector.
                    FilesystemSupport.readChunks(stream, extra as ChunkReadOptions, 8192, cb.u_2(collector, null, 1))
                }
            }
        }
    }
}
