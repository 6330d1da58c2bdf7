@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.filesystem.flow

import app.filesystem.flow.j0_2
import app.filesystem.flow.z_2
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.jvm.internal.Ref

// Continuation of the suspending function j0_2.i: stores the resumed result, marks the
// label as resumed and re-enters that function.
class ResumeContinuation(completion: Continuation<Any?>?) : ContinuationImpl(completion) {
    @JvmField var owner: z_2? = null
    @JvmField var valueRef: Ref.ObjectRef<Any?>? = null
    @JvmField var result: Any? = null
    @JvmField var label: Int = 0

    override fun invokeSuspend(result: Any?): Any? {
        // The sign bit on label marks this call as a resumption, so j0_2.i continues from the
        // stored label and does not start over.
        this.result = result
        this.label = this.label or Int.MIN_VALUE
        return j0_2.i(null, this)
    }

}
