/*
 * The returned task completes only when the close task's action finishes it.
 */
package util

import async.CancellableTask
import helpers.CloseTask

object FutureAdapter {
    /**
     * A new task, handed to the close task that finishes it.
     */
    fun getFuture(closeTask: CloseTask): CancellableTask = CancellableTask().also { closeTask.attach(it) }
}
