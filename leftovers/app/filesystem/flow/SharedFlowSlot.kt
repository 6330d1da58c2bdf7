package app.filesystem.flow

import app.filesystem.flow.i0_2
import app.filesystem.flow.j0_2

// Removes this entry from the owner's buffer if it is still queued there.
class SharedFlowSlot(
    @JvmField val listener: i0_2,
    @JvmField val index: Long,
    @JvmField val buffer: Any?,
    @JvmField val cancelHandler: ya.g_2,
) : ya.d0_2 {
    override fun a() {
        synchronized(listener) {
            // Indices below listener.n() have already left the buffer, so there is nothing to
            // remove.
            if (index < this.listener.n()) return
            val ownerBuffer = this.listener.W!!
            // Masking with size - 1 assumes a power-of-two buffer; a different occupant means this
            // slot was already replaced.
            if (ownerBuffer[index.toInt() and (ownerBuffer.size - 1)] !== this) return
            j0_2.c(ownerBuffer, index, j0_2.a)
            this.listener.h()
        }
    }
}
