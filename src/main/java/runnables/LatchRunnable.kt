/*
 * A thread awaiting the latch is released even if the task fails; other kinds neither run the task
 * nor count down.
 */
package runnables

import java.util.concurrent.CountDownLatch

/**
 * Kind 7 runs the task, then counts the latch down, also when the task throws.
 */
class LatchRunnable(val kind: Int, val task: Runnable, val latch: CountDownLatch) : Runnable {
    override fun run() {
        when (kind) {
            7 -> try {
                task.run()
            } finally {
                latch.countDown()
            }
        }
    }
}
