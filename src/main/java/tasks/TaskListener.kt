/*
 * Receives an operation's result, which may be null.
 */
package tasks

interface TaskListener {
    fun onResult(result: Any?)
}
