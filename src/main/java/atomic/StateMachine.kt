/*
 * newUpdater needs a real volatile field named state, hence @Volatile and @JvmField; the shared
 * updater then swaps it atomically.
 */
package atomic

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

class StateMachine(@Volatile @JvmField var state: Any?) {
    companion object {
        @JvmField
        val updater: AtomicReferenceFieldUpdater<StateMachine, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(StateMachine::class.java, Any::class.java, "state")
    }
}
