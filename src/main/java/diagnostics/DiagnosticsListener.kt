/*
 * Receives profile diagnostics: a compressed-profile notice and result codes with data.
 */
package diagnostics

interface DiagnosticsListener {
    fun logCompressed()

    fun onResultCode(resultCode: Int, data: Any?)
}
