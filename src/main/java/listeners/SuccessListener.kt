/*
 * Notified, with no arguments, when an operation has succeeded.
 */
package listeners

interface SuccessListener {
    fun onSuccess()
}
