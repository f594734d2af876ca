/*
 * checkState throws IllegalStateException with the message when the condition is false.
 */
package util

object Logger {
    fun checkState(message: String, condition: Boolean) {
        check(condition) { message }
    }
}
