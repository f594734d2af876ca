/*
 * Code to run as one unit, returning its result or null.
 */
package sync

interface CriticalSection {
    fun run(): Any?
}
