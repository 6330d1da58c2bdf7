/*
 * Runs one of many small actions on a single target, choosing the action by an integer id and
 * casting the target to the type that id expects. Each call of invoke reads id, runs that branch
 * and returns its result: true, Unit, or an object the branch creates or reads. The two extra
 * constructors fix id 6 for a Lifecycle and id 20 for a ShaderSource. A target of the wrong type
 * for its id throws ClassCastException, and any id not matched from 0 to 22 falls to the last
 * branch, which expects a Wrapper3.
 */
package app.coroutines

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Trace
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.InputMethodManager
import app.barcode.Scanner
import app.barcode.scan.ScanFormat
import app.delegates.DelegateTask
import app.detach.Detached
import app.detail.Detail
import app.detail.Store
import app.entry.Entry
import app.focus.Closer
import app.geometry.Packed
import app.graphics.CachedShader
import app.graphics.Scope
import app.graphics.ShaderSource
import app.input.InputHost
import app.layout.PositionedAction
import app.media.Versioned
import app.modifier.Tracker
import app.node.Listener
import app.node.Node
import app.node.Registry
import app.node.Session
import app.painter.Wrapper3
import app.platform.Lifecycle
import app.platform.Owner
import app.state.StateReader
import app.stream.ExecutorTask
import app.stream.Streamer
import app.sync.Slot
import app.sync.SyncBatch
import app.text.Updater
import app.worker.Runner
import app.wrapper.FileCache
import com.google.zxing.BarcodeFormat
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import java.io.File
import java.util.Collections
import java.util.HashSet

class DispatchAction(
    @JvmField val target: Any?,
    @JvmField val id: Int
) : (() -> Any?) {

    constructor(lifecycle: Lifecycle, owner: Owner) : this(lifecycle, 6)

    constructor(source: ShaderSource, value: Long) : this(source, 20)

    /**
     * Ids 0 and 10 return true, and ids 13, 14, 16, 17 and 20 to 22 return an object; the rest
     * return Unit, or whatever their last call gives.
     */
    override operator fun invoke(): Any? = when (id) {
        0 -> {
            (target as Host).action.invoke()
            true
        }

        1 -> (target as Controller).focusTarget.request(7)
        2 -> {
            val batch: SyncBatch = target as SyncBatch
            val listenerSlots = batch.listenerSlots
            val listenerList = batch.listeners
            val nodeSlots = batch.nodeSlots
            // The flag is reset before the drain starts; nothing in this branch sets it again.
            batch.scheduled = false
            // A HashSet collects the listeners, so a listener reached through several slots is
            // refreshed only once.
            val values = HashSet<Listener>()
            val nodes = batch.nodes
            val nodeItems = nodes.items
            val nodeCount = nodes.size
            var i = 0
            // nodes and nodeSlots are parallel lists read at the same index; each node's chain
            // head must be a Tracker, and trackers that are not attached are skipped.
            while (i < nodeCount) {
                val node = nodeItems[i] as Node
                val slot = nodeSlots.items[i] as Slot
                val tracker = node.chain.head as Tracker
                if (tracker.attached) {
                    SyncBatch.collect(tracker, slot, values)
                }
                i++
            }
            // Both lists of each pair are cleared together, so their indices stay aligned for the
            // next batch.
            nodes.clear()
            nodeSlots.clear()
            val listeners = listenerList.items
            val listenerCount = listenerList.size
            i = 0
            while (i < listenerCount) {
                val listener = listeners[i] as Listener
                val slot = listenerSlots.items[i] as Slot
                if (listener.attached) {
                    SyncBatch.collect(listener, slot, values)
                }
                i++
            }
            listenerList.clear()
            listenerSlots.clear()
            // Refreshes run only after all four lists are cleared, once every slot has been
            // collected.
            for (value in values) {
                value.refresh()
            }
            Unit
        }

        3 -> {
            val node = target as Node
            val state = node.state
            state.primary.invalidated = true
            // The secondary part is optional; only the parts that exist are marked.
            state.secondary?.invalidated = true
            Unit
        }

        4 -> {
            @Suppress("UNCHECKED_CAST")
            val block = target as (Scope) -> Any?
            val scope = Session.sharedScope
            // The block runs first, so the outline built next uses the shape, size, direction and
            // density the block left on the shared scope.
            block.invoke(scope)
            scope.outline =
                scope.shape.create(scope.size, scope.direction, scope.density)
            Unit
        }

        5 -> {
            val runner = target as Runner
            // The work is handed to the runner's executor as a DelegateTask with id 13; this call
            // returns without waiting for it.
            runner.executor().execute(DelegateTask(runner, 13))
            Unit
        }

        6 -> {
            target as Lifecycle
            Unit
        }

        7 -> {
            val streamer = target as Streamer
            streamer.executor.execute(ExecutorTask(streamer, 1))
            Unit
        }

        8 -> {
            val cachePath = target as File
            synchronized(FileCache.lock) {
                // The key is the absolute path, so relative and absolute forms of the same file
                // remove the same entry; the lock guards the shared set.
                FileCache.activeFiles.remove(cachePath.absolutePath)
            }
            Unit
        }

        9 -> {
            (target as Closer).close()
            Unit
        }

        10 -> {
            val entry = target as Entry
            // The pending value is cleared first, then invalidate, remeasure and redraw run in
            // that order.
            entry.pending = null
            Registry.invalidate(entry)
            Registry.remeasure(entry)
            Registry.redraw(entry)
            true
        }

        11 -> {
            val action = target as PositionedAction
            // scheduled is cleared before dispatch, and the trace section is closed in finally
            // even if dispatch throws.
            action.scheduled = null
            Trace.beginSection("OnPositionedDispatch")
            try {
                action.dispatch()
            } finally {
                Trace.endSection()
            }
            Unit
        }

        12 -> {
            Registry.redraw(target as Detached)
            Unit
        }

        13 -> {
            val file = (target as FileProvider).invoke() as File
            // A file named "settings.preferences_pb" passes and its absolute form is returned;
            // "settings.pb" throws.
            if (file.extension != "preferences_pb") {
                throw IllegalStateException(
                    "File extension for file: ${file} does not match required " +
                            "extension for Preferences file: preferences_pb"
                )
            }

            file.absoluteFile
        }

        14 -> {
            val format = when ((target as Scanner).format) {
                ScanFormat.AZTEC -> BarcodeFormat.AZTEC
                ScanFormat.CODABAR -> BarcodeFormat.CODABAR
                ScanFormat.CODE_39 -> BarcodeFormat.CODE_39
                ScanFormat.CODE_93 -> BarcodeFormat.CODE_93
                ScanFormat.CODE_128 -> BarcodeFormat.CODE_128
                ScanFormat.DATA_MATRIX -> BarcodeFormat.DATA_MATRIX
                ScanFormat.EAN_8 -> BarcodeFormat.EAN_8
                ScanFormat.EAN_13 -> BarcodeFormat.EAN_13
                ScanFormat.ITF -> BarcodeFormat.ITF
                ScanFormat.MAXICODE -> BarcodeFormat.MAXICODE
                ScanFormat.PDF_417 -> BarcodeFormat.PDF_417
                ScanFormat.QR_CODE -> BarcodeFormat.QR_CODE
                ScanFormat.RSS_14 -> BarcodeFormat.RSS_14
                ScanFormat.RSS_EXPANDED -> BarcodeFormat.RSS_EXPANDED
                ScanFormat.UPC_A -> BarcodeFormat.UPC_A
                ScanFormat.UPC_E -> BarcodeFormat.UPC_E
                ScanFormat.UPC_EAN_EXTENSION -> BarcodeFormat.UPC_EAN_EXTENSION
                else -> null
            }
            val reader = MultiFormatReader()
            if (format != null) {
                reader.setHints(
                    Collections.singletonMap(DecodeHintType.POSSIBLE_FORMATS, listOf(format))
                )
            }
            reader
        }

        15 -> {
            val updater = target as Updater
            val version = updater.version
            val state = updater.state
            // The state is incremented only when it still holds the updater's version: version 3
            // with current value 3 gives 4, but with current value 4 nothing changes.
            if (version == (StateReader.current(state.record, state) as Versioned).value) {
                state.update((StateReader.current(state.record, state) as Versioned).value + 1)
            }
            Unit
        }

        16 -> {
            val view = (target as InputHost).view
            view.context.getSystemService("input_method") as InputMethodManager
        }

        17 -> {
            val host = target as InputHost
            // false is the fullEditor argument, so the connection is not a full editor.
            BaseInputConnection(host.view, false)
        }

        18 -> {
            (target as DispatchAction).invoke()
            Unit
        }

        19 -> {
            val ctx = target as Context
            val intent = Intent()
            intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
            // The data URI names this app's own package, so the settings screen opens on its
            // details.
            intent.data = Uri.fromParts("package", ctx.packageName, null)
            ctx.startActivity(intent)
        }

        20 -> (target as CachedShader).shader
        21 -> (target as Detail).detail
        22 -> (target as Store).load()
        else -> {
            val wrapper = target as Wrapper3
            val size = wrapper.size
            val packed = size.value as Packed
            // The shader is read only when the packed bits are neither this constant nor invalid
            // according to Packed.isInvalid; otherwise the result is null.
            if (!(packed.bits == 9205357640488583168L

                        ||
                        Packed.isInvalid(packed.bits))
            ) {
                val primitive = size.value as Packed
                wrapper.brush.shader
            } else {
                null
            }
        }
    }
}
