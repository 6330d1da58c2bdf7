/*
 * Base for operations that carry a sort order and a limit, both defaulting to 0, and must
 * implement execute on a k_2 source.
 */
package app.operation

import androidx.datastore.preferences.protobuf.k_2
import app.callback.Callback
import app.media.ExecutionContext
import app.media.InputHandler
import app.media.OperationResult

abstract class OperationBase(val sortOrder: Int = 0, val limit: Int = 0) {
    abstract fun execute(
        source: k_2,
        handler: InputHandler,
        context: ExecutionContext,
        callback: Callback,
        listener: Listener
    )

    /**
     * Subclasses without an override produce no result.
     */
    open fun createResult(source: k_2): OperationResult? {
        return null
    }

    /**
     * Final, so every subclass prints as its simple class name, or as empty text when that name is
     * null.
     */
    final override fun toString(): String {
        return this::class.simpleName ?: ""
    }
}
