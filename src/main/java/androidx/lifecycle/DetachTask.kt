/*
 * Kind 18 needs a ResourceHolder payload or the cast throws; any other kind does nothing.
 */
package androidx.lifecycle

import cameraprovider.ResourceHolder

/**
 * Kind 18 detaches the holder: clears what it has bound.
 */
class DetachTask(val kind: Int, val payload: Any) : Runnable {
    override fun run() {
        when (kind) {
            18 -> (payload as ResourceHolder).bound.clear()
        }
    }
}
