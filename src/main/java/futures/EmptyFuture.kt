/*
 * One shared instance is finished in init, so its get never waits.
 */
package futures

import async.CancellableTask

/**
 * A future that is finished already.
 */
class EmptyFuture private constructor() : CancellableTask() {
    init {
        finish()
    }

    companion object {
        val INSTANCE = EmptyFuture()
    }
}
