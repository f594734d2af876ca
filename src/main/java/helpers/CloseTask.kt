/*
 * Other kinds leave the attached task unfinished.
 */
package helpers

import async.CancellableTask
import camera.CameraController

/**
 * Kind 15 quits the controller's looper safely on its handler, then finishes the task.
 */
class CloseTask(val kind: Int, val payload: Any) {
    fun attach(task: CancellableTask) {
        when (kind) {
            15 -> {
                val handler = (payload as CameraController).handler
                handler.post {
                    // Runs on the controller's thread after queued messages; quitSafely still
                    // delivers messages already due, then the looper ends.
                    handler.looper.quitSafely()
                    task.finish()
                }
            }
        }
    }
}
