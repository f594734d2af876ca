/*
 * Any kind other than 12 reads wall-clock time, not only 13.
 */
package factory

import android.os.SystemClock

/**
 * A clock: kind 13 the wall clock, 12 the uptime clock.
 */
class ObjectFactory(val kind: Int) {
    fun now(): Long = when (kind) {
        12 -> SystemClock.elapsedRealtime()
        else -> System.currentTimeMillis()
    }
}
