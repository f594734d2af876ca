/*
 * Receives the exception when an operation fails, one call per failure.
 */
package listeners

interface FailureListener {
    fun onFailure(e: Exception)
}
