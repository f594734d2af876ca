/*
 * Process-wide lookups, held by an object that needs no setup.
 */
package support

object AppGlobals {
    /**
     * The process's quirks by type; none is known, so each lookup gives null.
     */
    fun quirks(): Map<Class<*>, Any> = emptyMap()
}
