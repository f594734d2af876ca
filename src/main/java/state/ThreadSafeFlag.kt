/*
 * One shared instance holding no state; only its identity matters.
 */
package state

class ThreadSafeFlag private constructor() {
    companion object {
        val INSTANCE = ThreadSafeFlag()
    }
}
