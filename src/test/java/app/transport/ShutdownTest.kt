/*
 * Tests the camera shutdown a worker runs on a ResourceHolder: it empties the holder's
 * collections, removes only its listeners, stops the executor and camera thread and clears the
 * references; it refuses while initializing and hands back the finished EmptyFuture when never
 * started.
 */
package app.transport

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import async.CancellableTask
import camera.CameraController
import camera.CameraState
import cameraprovider.ResourceHolder
import core.ListenerEntry
import futures.EmptyFuture
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class ShutdownTest {
    /**
     * A real thread with its own looper, so the test can see shutdown end it.
     */
    private val cameraThread = HandlerThread("camera").apply { start() }
    private val cameraController = CameraController(Handler(cameraThread.looper), Executors.newSingleThreadExecutor())
    private val holder = ResourceHolder().apply {
        setController(cameraController, null)
        initFuture = CancellableTask()
        bound.add("preview")
        cameraInfos["0"] = "back"
        configuredCameras.add("0")
        // Two entries owned by the holder and one by "other"; only the other should survive.
        cameraController.listenerRegistry.listeners.addAll(listOf(ListenerEntry(this), ListenerEntry("other"), ListenerEntry(this)))
        cameraController.state = CameraState.INITIALIZED
    }

    @Test
    fun shutdownReleasesTheCamera() {
        TransportWorker(0, holder).shutdown(null)
        assertTrue(holder.bound.isEmpty() && holder.cameraInfos.isEmpty() && holder.configuredCameras.isEmpty())
        assertEquals(listOf("other"), cameraController.listenerRegistry.listeners.map { it.owner })
        assertTrue(cameraController.state == CameraState.SHUTDOWN && cameraController.executor.isShutdown)
        // The future must complete within 5 s, and the join then shows the camera thread's looper
        // has quit.
        holder.shutdownFuture.get(5, TimeUnit.SECONDS)
        cameraThread.join(5000)
        assertFalse(cameraThread.isAlive)
        assertSame(cameraController.shutdownFuture, holder.shutdownFuture)
        assertTrue(holder.initFuture == null && holder.controller == null)
    }

    @Test
    fun shutdownFromAnotherThreadDetachesOnTheMainThread() {
        val worker = thread { TransportWorker(0, holder).shutdown(null) }
        while (worker.isAlive) {
            // Robolectric's main looper runs posted work only when idled, so it is idled until the
            // shutting-down thread ends; otherwise work posted to the main thread would never run.
            shadowOf(Looper.getMainLooper()).idle()
            worker.join(10)
        }
        assertTrue(holder.bound.isEmpty() && holder.controller == null)
    }

    @Test
    fun shutdownDependsOnTheControllerState() {
        cameraController.state = CameraState.INITIALIZING
        assertThrows(IllegalStateException::class.java) { TransportWorker(0, holder).shutdown(null) }
        cameraController.state = CameraState.UNINITIALIZED
        TransportWorker(0, holder).shutdown(null)
        assertTrue(holder.shutdownFuture === EmptyFuture.INSTANCE && EmptyFuture.INSTANCE.isDone)
        // With the future cleared, another shutdown still yields EmptyFuture.INSTANCE.
        holder.shutdownFuture = null
        TransportWorker(0, holder).shutdown(null)
        assertSame(EmptyFuture.INSTANCE, holder.shutdownFuture)
    }
}
