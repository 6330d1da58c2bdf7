package app.filesystem

import app.delegates.a0_2
import android.util.Base64
import b1.g0_2
import app.coroutines.b0_2
import c2.o_2
import com.capacitorjs.plugins.filesystem.FilesystemPlugin
import com.getcapacitor.PluginCall
import java.io.BufferedOutputStream
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.nio.charset.Charset
import kotlin.coroutines.createCoroutine
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.suspendCancellableCoroutine
import app.media.j1_2
import app.media.l1_2
import app.media.m1_2
import app.media.n0_2
import app.media.o0_2
import x2.s_2

/**
 * Registers a new session on [owner] and starts [e]-based content in it while holding the owner's lock.
 * Suspends until the session is cancelled.
 */
internal fun sessionBlock(
    owner: x2.m_2,
    content: c1.v_2,
    handler: g0_2,
    target: e_2
): suspend CoroutineScope.() -> Unit = {
    val sessionContent = j(this, content, handler, target, null)
    val context = currentCoroutineContext()
    val sessionBody = b_2(context, sessionContent, null)
    val view = owner as x2.t_2
    suspendCancellableCoroutine<Nothing> { continuation ->
        val session = s_2(view, continuation)
        // The session is registered and its body started under the same lock, so no other holder
        // of view.j0 sees it registered but not yet started.
        synchronized(view.j0) {
            view.i0.b(session)
            sessionBody.createCoroutine(session, session).resume(Unit)
        }
        // The coroutine never resumes normally; it ends only through cancellation, which runs this
        // handler.
        continuation.invokeOnCancellation(g0_2(session, 22))
    }
}

/**
 * Marks [recomposer] as running for the calling job, observes applied snapshots and runs [block]
 * with [frameClock]; everything is unregistered again when the block finishes or fails.
 */
internal fun recomposerRunnerBlock(
    recomposer: m1_2,
    block: l1_2,
    frameClock: o0_2
): suspend CoroutineScope.() -> Unit = {
    val callingJob = coroutineContext[Job]
        ?: throw IllegalStateException("Current context doesn't contain Job in it: $coroutineContext")
    synchronized(recomposer.b) {
        // A stored close cause is rethrown as is, ahead of the state checks.
        val closeCause = recomposer.d
        if (closeCause != null) {
            throw closeCause
        }
        if ((recomposer.t.value as j1_2) <= j1_2.ShuttingDown) {
            throw IllegalStateException("Recomposer shut down")
        }
        // Only one job may run a recomposer at a time.
        if (recomposer.c != null) {
            throw IllegalStateException("Recomposer already running")
        }
        recomposer.c = callingJob
        recomposer.v()
    }

    val applyObserver = c2.v_2(recomposer, 5)
    o_2.f(o_2.a)
    synchronized(o_2.c) {
        // The list is replaced rather than changed in place, so readers holding the old list are
        // unaffected.
        o_2.h = (o_2.h as List<Any?>) + applyObserver
    }
    val unregisterApplyObserver = a0_2(applyObserver, 15)

    // Adds this recomposer's info to the shared ordered set of running recomposers.
    val runningRecomposers = m1_2.x
    val info = recomposer.w
    var current: Any?
    var updated: y1.b_2
    do {
        // Compare-and-set loop: the new set is rebuilt from each fresh snapshot and retried if
        // another thread changed it first.
        current = runningRecomposers.value as v1.b_2?
        updated = current as y1.b_2
        val endOfChain = z1.b_2.a
        val links = updated.R
        // If the info is already present, updated stays identical and the loop exits without
        // writing.
        if (!links.containsKey(info)) {
            if (updated.isEmpty()) {
                updated = y1.b_2(info, info, links.a(info, y1.a_2(endOfChain, endOfChain)))
            } else {
                // Appending links the old last entry forward to info and points info back to it,
                // with info ending the chain.
                val last = updated.Q
                val lastLinks = links.get(last)!! as y1.a_2
                updated = y1.b_2(
                    updated.s,
                    info,
                    links.a(last, y1.a_2(lastLinks.a, info)).a(info, y1.a_2(last, endOfChain))
                )
            }
        }
        if (current === updated) {
            break
        }
        if (current == null) {
            current = cb.c_2.b
        }
    } while (!runningRecomposers.g(current, updated))

    try {
        // Compositions are copied under the lock and then iterated outside it.
        val compositions = synchronized(recomposer.b) { recomposer.y() }
        for (index in 0 until compositions.size) {
            (compositions[index] as s1.u_2).o()
        }
        coroutineScope(b0_2(block, frameClock, null, 7))
    } finally {
        unregisterApplyObserver.f()
        synchronized(recomposer.b) {
            // The field is cleared only if it still holds this job, so a later runner's
            // registration is kept.
            if (recomposer.c === callingJob) {
                recomposer.c = null
            }
            recomposer.v()
        }
        n0_2.b(recomposer.w)
    }
}

/**
 * Resolves [location] through the plugin's controller and hands the result to [onResolved],
 * asking for storage permissions first when the resolved location needs them.
 */
internal fun withResolvedLocationBlock(
    plugin: FilesystemPlugin,
    location: y9.g0_2,
    call: PluginCall,
    onResolved: suspend (y9.f0_2) -> Unit
): suspend CoroutineScope.() -> Unit = {
    plugin.controller.d(location)
        .onSuccess { resolved ->
            val value = resolved as y9.f0_2
            // When permission is requested, onResolved is not called on this path.
            if (value.b0() && !plugin.isStoragePermissionGranted(location.a == null)) {
                plugin.requestAllPermissions(call, "permissionCallback")
            } else {
                onResolved(value)
            }
        }
        .onFailure { error ->
            h0.d_2.z(call, a.a_2.Y(call.methodName, error))
        }
}

/**
 * Moves the directory at [source] to [destination], falling back to copy and recursive delete
 * when a plain rename is not possible.
 */
internal fun moveDirectoryBlock(
    source: String,
    destination: String,
    helper: q3.b_2
): suspend CoroutineScope.() -> Result<Unit> = {
    runCatching {
        val sourceFile = File(source)
        val destinationFile = File(destination)
        if (sourceFile == destinationFile) {
            return@runCatching
        }
        if (!sourceFile.exists()) {
            throw y9.o_2(source, null)
        }
        if (sourceFile.isFile || destinationFile.isFile) {
            throw y9.h_2()
        }
        val parentFile = destinationFile.parentFile
        if (parentFile != null && !parentFile.exists()) {
            throw y9.i_2()
        }
        // An existing destination directory is never merged or replaced.
        if (destinationFile.isDirectory) {
            throw y9.f_2(destination)
        }
        // If the rename fails, the source is copied and then deleted recursively. A failed copy
        // leaves the source untouched, and a failed delete leaves both trees in place.
        if (sourceFile.renameTo(destinationFile)) {
            return@runCatching
        }
        helper.c(source, destination).onFailure { throw y9.s_2(it) }
        helper.j(source, y9.b_2(true)).onFailure { throw y9.s_2(it) }
    }
}

/**
 * Moves the file at [source] to [destination], replacing an existing destination file and falling
 * back to copy and delete when a plain rename is not possible.
 */
internal fun moveFileBlock(
    source: String,
    destination: String,
    helper: q3.b_2
): suspend CoroutineScope.() -> Result<Unit> = {
    runCatching {
        val sourceFile = File(source)
        val destinationFile = File(destination)
        if (sourceFile == destinationFile) {
            return@runCatching
        }
        if (!sourceFile.exists()) {
            throw y9.o_2(source, null)
        }
        if (sourceFile.isDirectory || destinationFile.isDirectory) {
            throw y9.h_2()
        }
        val parentFile = destinationFile.parentFile
        if (parentFile != null && !parentFile.exists()) {
            throw y9.i_2()
        }
        // The result is ignored. If the delete fails, the rename likely fails too and the copy
        // fallback runs.
        destinationFile.delete()
        if (sourceFile.renameTo(destinationFile)) {
            return@runCatching
        }
        // The source is deleted only after the copy has succeeded.
        helper.d(source, destination).onFailure { throw y9.s_2(it) }
        helper.k(source).onFailure { throw y9.s_2(it) }
    }
}

/**
 * Writes the data of [options] to [path], creating the file first when it does not exist.
 * Text encodings are written through a writer, anything else is decoded from base64.
 */
internal fun writeFileBlock(
    path: String,
    helper: q3.b_2,
    options: y9.c0_2
): suspend CoroutineScope.() -> Result<Unit> = {
    runCatching {
        val file = File(path)
        if (!file.exists()) {
            helper.h(path, y9.a_2(options.d)).getOrThrow()
        }
        val data = options.a
        val encoding = options.b
        // Any mode other than APPEND truncates the file.
        val append = options.c == y9.b0_2.APPEND
        FileOutputStream(file, append).use { stream ->
            if (encoding is y9.d_2) {
                val charset: Charset = encoding.b
                BufferedWriter(OutputStreamWriter(stream, charset)).use { writer -> writer.write(data) }
            } else {
                // Data may carry a "data:...;base64," prefix; only the part after the comma is decoded.
                val bytes = Base64.decode(data.substringAfter(",", data).trim(), Base64.NO_WRAP)
                // Data without a comma is decoded whole. Invalid base64 throws before this point,
                // so the file is already opened and truncated unless appending.
                BufferedOutputStream(stream).use { output -> output.write(bytes) }
            }
        }
    }
}
