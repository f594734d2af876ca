/*
 * Supplies a value on each get call; implementations decide which one.
 */
package provider

interface ValueFactory {
    fun get(): Any
}
