package app.filesystem.flow

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Passes on upstream values, skipping those equal to the previous one.
class DistinctFlow(@JvmField val upstream: Flow<Any?>) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        // A fresh holder on every collect means each collector starts with no previous value.
        val last = Ref.ObjectRef<Any?>().apply { element = cb.c_2.b }
        upstream.collect(DistinctCollector(this, last, collector))
    }
}
