/*
 * DEFAULT is 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, one week.
 */
package store

/**
 * The store's settings: events older than [maxAgeMillis] are cleaned up.
 */
class TimeProvider(val maxAgeMillis: Long) {
    companion object {
        val DEFAULT = TimeProvider(7 * 24 * 60 * 60 * 1000L)
    }
}
