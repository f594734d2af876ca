/*
 * Tests two worker roles: passing profile-install diagnostics to a ProfileInstallReceiver, read
 * back through its result code and ProfileInstaller log lines, and decoding image bytes to a
 * bitmap or null.
 */
package app.transport

import android.content.BroadcastReceiver
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Log
import androidx.profileinstaller.ProfileInstallReceiver
import imaging.DecodeRequest
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer

/**
 * Native graphics let Bitmap compress and decode work on real pixels, which the decoding tests
 * need.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DiagnosticsDecodeTest {
    private val receiver = ProfileInstallReceiver().apply {
        // A pending, ordered broadcast result lets the receiver take and report a result code
        // outside a real broadcast.
        pendingResult = BroadcastReceiver.PendingResult(
            0, null, null, BroadcastReceiver.PendingResult.TYPE_UNREGISTERED, true, false, null, 0, 0
        )
    }
    private val diagnostics = TransportWorker(0, receiver)

    /**
     * ShadowLog keeps every log line; the newest under the ProfileInstaller tag is the one just
     * written.
     */
    private fun lastLog() = ShadowLog.getLogsForTag("ProfileInstaller").last()

    @Test
    fun resultCodesReachTheReceiver() {
        diagnostics.logCompressed()
        assertEquals("DIAGNOSTIC_PROFILE_IS_COMPRESSED", lastLog().msg)
        diagnostics.onResultCode(1, null)
        assertEquals(1 to "RESULT_INSTALL_SUCCESS", receiver.resultCode to lastLog().msg)
        diagnostics.onResultCode(99, null)
        // An unnamed code still becomes the result code, logged at DEBUG with an empty message.
        assertEquals(Triple(99, "", Log.DEBUG), Triple(receiver.resultCode, lastLog().msg, lastLog().type))
    }

    @Test
    fun errorCodesAreLoggedWithTheirCause() {
        val cause = IOException("disk full")
        diagnostics.onResultCode(7, cause)
        assertEquals(Triple(7, "RESULT_IO_EXCEPTION", Log.ERROR), Triple(receiver.resultCode, lastLog().msg, lastLog().type))
        assertSame(cause, lastLog().throwable)
    }

    @Test
    fun decodesImagesToTheirSize() {
        val png = ByteArrayOutputStream()
        // A 3×2 red PNG, so width, height and pixel colour must all survive decoding.
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            .compress(Bitmap.CompressFormat.PNG, 100, png)
        val bitmap = TransportWorker(0, null).decodeBitmap(ByteBuffer.wrap(png.toByteArray()), DecodeRequest())!!
        assertEquals(Triple(3, 2, Color.RED), Triple(bitmap.width, bitmap.height, bitmap.getPixel(0, 0)))
    }

    @Test
    fun undecodableBytesGiveNull() {
        // Text bytes aren't an image; decodeBitmap is expected to return null, not throw.
        assertNull(TransportWorker(0, null).decodeBitmap(ByteBuffer.wrap("no image".toByteArray()), DecodeRequest()))
    }
}
