/*
 * Messaging by channel name: send with an optional reply, register a listener, or send without
 * reply.
 */
package messaging

import java.nio.ByteBuffer

interface BufferMessenger {
    fun send(channel: String, message: ByteBuffer?, callback: BufferCallback?)

    fun setBufferListener(channel: String, listener: BufferListener?)

    fun sendBuffer(channel: String, message: ByteBuffer?)
}
