/*
 * True only on the main looper's thread; a thread without a looper gives false.
 */
package util

import android.os.Looper

object MainThreadChecker {
    fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()
}
