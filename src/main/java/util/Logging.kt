/*
 * Formats the arguments with String.format, then writes one debug log line.
 */
package util

import android.util.Log

object Logging {
    fun debug(tag: String, format: String, vararg args: Any?) {
        Log.d(tag, String.format(format, *args))
    }
}
