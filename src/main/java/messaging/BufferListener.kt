/*
 * Handles one message on a channel and answers through the given callback.
 */
package messaging

import java.nio.ByteBuffer

fun interface BufferListener {
    fun onMessage(message: ByteBuffer?, reply: BufferCallback)
}
