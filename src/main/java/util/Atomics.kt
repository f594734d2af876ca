/*
 * Creates a StateMachine holding the given initial state, null allowed.
 */
package util

import atomic.StateMachine

object Atomics {
    fun of(value: Any?): StateMachine = StateMachine(value)
}
