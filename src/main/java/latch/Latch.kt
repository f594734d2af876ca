/*
 * Declares no members; a Latch carries only its own identity.
 */
package latch

class Latch
