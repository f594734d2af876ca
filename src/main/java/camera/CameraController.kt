/*
 * A camera's handler, executor, listeners and state; it starts UNINITIALIZED with an already
 * finished shutdown future.
 */
package camera

import android.os.Handler
import async.CancellableTask
import futures.EmptyFuture
import java.util.concurrent.ExecutorService

class CameraController(val handler: Handler, val executor: ExecutorService) {
    val lock = Any()
    val listenerRegistry = ListenerRegistry()
    var state = CameraState.UNINITIALIZED
    var shutdownFuture: CancellableTask = EmptyFuture.INSTANCE

    companion object {
        fun shutdownExecutor(executor: ExecutorService) {
            // Refuses new tasks but lets queued ones run; it doesn't wait for them.
            executor.shutdown()
        }
    }
}
