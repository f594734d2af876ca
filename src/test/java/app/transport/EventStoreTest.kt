/*
 * Tests the event store on the Robolectric application's database: cleanup removes old events, and
 * rescheduling sets one elapsed-realtime alarm per context with events, leaving alarms already set
 * alone.
 */
package app.transport

import android.app.AlarmManager
import android.os.Looper
import android.os.SystemClock
import common.TransportRequest
import core.ContextHolder
import inject.ContextProvider
import jobs.RescheduleTask
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import store.EventStore
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class EventStoreTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Store and scheduler come from workers over the application context; the casts fail on
     * anything else.
     */
    private val store = TransportWorker(22, TransportWorker(0, ContextProvider(context))).get() as EventStore
    private val scheduler = TransportWorker(4, ContextHolder(context)).get() as TransportRequest
    private val reschedule = TransportWorker(0, RescheduleTask(store, scheduler))

    /**
     * The shadow AlarmManager records each alarm set, with its type, time and intent.
     */
    private fun alarms() = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms

    /** Contexts a, b and c; a has an old and a new event, b two old ones, c none. */
    @Before
    fun fillStore() {
        val now = System.currentTimeMillis()
        // Eight days back is past TimeProvider.DEFAULT's seven days.
        val old = now - Duration.ofDays(8).toMillis()
        for ((id, name) in listOf(1 to "a", 2 to "b", 3 to "c")) {
            store.database().execSQL("INSERT INTO transport_contexts VALUES (?, ?, ?, ?)", arrayOf(id, name, id, byteArrayOf(1, 2)))
        }
        for ((contextId, time) in listOf(1 to old, 1 to now, 2 to old, 2 to old)) {
            store.database().execSQL("INSERT INTO events (context_id, timestamp_ms) VALUES (?, ?)", arrayOf<Any>(contextId, time))
        }
    }

    @After
    fun closeStore() = store.database().close()

    @Test
    fun cleanupDeletesTheOldEvents() {
        // The first run removes three, a's old event and b's two; the second finds none, and a's
        // recent event stays.
        assertEquals(3, TransportWorker(17, store).run())
        assertEquals(0, TransportWorker(17, store).run())
        store.database().rawQuery("SELECT context_id FROM events", null).use { assertEquals(1, it.count) }
    }

    @Test
    fun rescheduleSetsOneAlarmPerContextWithEvents() {
        reschedule.run()
        assertEquals(setOf("a", "b"), alarms().map { shadowOf(it.operation).savedIntent.data!!.authority }.toSet())
        val elapsed = AlarmManager.ELAPSED_REALTIME to SystemClock.elapsedRealtime() + 30000
        // 30000 is attempt 1, 30000 × 2^0, past the uptime clock; one distinct pair means both
        // alarms match it.
        assertEquals(listOf(elapsed), alarms().map { it.getType() to it.triggerAtMs }.distinct())
    }

    @Test
    fun rescheduleLeavesScheduledContextsAlone() {
        reschedule.run()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        reschedule.run()
        // 5 s pass on the Robolectric clock, so alarms set 30000 ahead now lie 25000 ahead; the
        // second run must not reset or add any.
        assertEquals(List(2) { SystemClock.elapsedRealtime() + 25000 }, alarms().map { it.triggerAtMs })
    }
}
