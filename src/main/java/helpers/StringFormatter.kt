/*
 * Joins a prefix and a number: prefixed(7, "job ") gives "job 7".
 */
package helpers

object StringFormatter {
    fun prefixed(value: Int, prefix: String): String = prefix + value
}
