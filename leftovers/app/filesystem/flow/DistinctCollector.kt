package app.filesystem.flow

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

// Mode 0 forwards only values that differ from the previous one; mode 1 forwards every
// value and records a failure of the delegate in lastValue before rethrowing it.
class DistinctCollector : FlowCollector<Any?> {
    @JvmField val mode: Int
    @JvmField val lastValue: Ref.ObjectRef<Any?>
    @JvmField val delegate: FlowCollector<Any?>

    constructor(owner: DistinctFlow, lastValue: Ref.ObjectRef<Any?>, delegate: FlowCollector<Any?>) {
        this.mode = 0
        this.lastValue = lastValue
        this.delegate = delegate
    }

    constructor(delegate: FlowCollector<Any?>, lastValue: Ref.ObjectRef<Any?>) {
        this.mode = 1
        this.delegate = delegate
        this.lastValue = lastValue
    }

    override suspend fun emit(value: Any?) {
        when (mode) {
            0 -> {
                val last = lastValue.element
                // The cb.c_2.b marker means nothing has passed yet, so the first value is always
                // forwarded; after that, equality uses equals, so 1 then 1 forwards only once.
                if ((last === cb.c_2.b) || (last != value)) {
                    lastValue.element = value
                    delegate.emit(value)
                }
            }
            else -> {
                try {
                    delegate.emit(value)
                } catch (e: Throwable) {
                    // The failure is recorded for the owner to inspect, then rethrown unchanged.
                    lastValue.element = e
                    throw e
                }
            }
        }
    }
}
