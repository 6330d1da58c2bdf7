/*
 * Bridges a Capacitor PluginCall to the plugin's controller inside a FilesystemScope. An integer
 * stage picks one of three controller calls. Each returned result is either sent back as success
 * data or turned into an error message tied to the call's method name.
 */
package app.filesystem

import android.support.v4.media.session.I
import app.errors.ErrorMessages
import app.filemodel.FilesystemScope
import app.filemodel.ListOptions
import app.results.PluginResults
import com.capacitorjs.plugins.filesystem.FilesystemPlugin
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall

// Runs the controller operation selected by [stage] and resolves or rejects [call] with its result.
suspend fun FilesystemScope.FilesystemCoroutine(
    plugin: FilesystemPlugin,
    call: PluginCall,
    stage: Int,
) {
    // Only 0 and 1 are matched explicitly; every other value, including negatives, falls to the
    // else branch.
    when (stage) {
        0 -> {
            // Stage 0 passes ListOptions(false) and replies with an empty success, discarding any
            // returned value.
            plugin.controller.c(this, ListOptions(false))
                .onSuccess {
                    PluginResults.sendSuccess(
                        call,
                    )
                }
                .onFailure { err ->
                    PluginResults.sendError(
                        call,
                        ErrorMessages.fromThrowable(call.methodName, err),
                    )
                }
        }

        1 -> {
            plugin.controller.f(this)
                .onSuccess { files ->
                    val fileInfos = JSObject()
                    // Each item is converted with I() and the list is placed under the "files"
                    // key, so two items give {files: [a, b]}.
                    fileInfos.put("files", JSArray(files.map {
                        it.I()
                    }))
                    PluginResults.sendSuccess(
                        call,
                        fileInfos,
                    )
                }
                .onFailure { err ->
                    PluginResults.sendError(
                        call,
                        ErrorMessages.fromThrowable(call.methodName, err),
                    )
                }
        }

        else -> {
            // Any other stage sends the single converted item as the whole response object.
            plugin.controller.e(this)
                .onSuccess { file ->
                    PluginResults.sendSuccess(
                        call,
                        file.I(),
                    )
                }
                .onFailure { err ->
                    PluginResults.sendError(
                        call,
                        ErrorMessages.fromThrowable(call.methodName, err),
                    )
                }
        }
    }
}
