/*
 * Tests the worker's listener roles: each callback releases a latch, a result finishes a wrapped
 * task, markCreated sets the state, and getOutput returns its result.
 */
package app.transport

import async.CancellableTask
import atomic.StateMachine
import bridge.Notifier
import channel.MessengerHost
import core.PendingResult
import listeners.TaskWrapper
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import session.SessionConfig
import session.WorkState
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class ListenersTest {
    @Test
    fun eachListenerReleasesTheLatch() {
        for (call in listOf<TransportWorker.() -> Unit>({ onSuccess() }, { onFailure(Exception()) }, { onResult("r") })) {
            // A fresh worker per call, so each callback on its own must bring the latch to zero.
            val worker = TransportWorker(25)
            worker.call()
            assertEquals(0L, (worker.payload as CountDownLatch).count)
        }
    }

    @Test
    fun resultFinishesTheWrappedTask() {
        val task = CancellableTask()
        // The outer worker's result must pass through the inner one and complete the wrapped task.
        TransportWorker(24, TransportWorker(0, TaskWrapper(task))).onResult("r")
        assertTrue(task.isDone)
    }

    @Test
    fun markCreatedMovesPendingToCreated() {
        val worker = TransportWorker(SessionConfig(Notifier(MessengerHost(TransportWorker(0, null))), 1))
        worker.markCreated()
        // Its payload is a StateMachine, expected to hold CREATED afterwards.
        assertEquals(WorkState.CREATED, (worker.payload as StateMachine).state)
    }

    @Test
    fun outputIsTheGivenResult() {
        val result = PendingResult()
        assertSame(result, TransportWorker(result).getOutput())
    }
}
