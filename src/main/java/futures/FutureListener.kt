/*
 * Receives a shutdown call carrying a throwable or null.
 */
package futures

interface FutureListener {
    fun shutdown(error: Throwable?)
}
