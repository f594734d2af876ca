/*
 * Receives a channel reply; null means no listener answered.
 */
package messaging

import java.nio.ByteBuffer

fun interface BufferCallback {
    fun reply(reply: ByteBuffer?)
}
