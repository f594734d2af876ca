/*
 * Anything that can hand out its PendingResult on request through getOutput.
 */
package core

interface OutputProvider {
    fun getOutput(): PendingResult
}
