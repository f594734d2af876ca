/*
 * A CompletableFuture whose finish completes it with null, so isDone turns true.
 */
package async

import java.util.concurrent.CompletableFuture

open class CancellableTask : CompletableFuture<Any?>() {
    fun finish() {
        complete(null)
    }
}
