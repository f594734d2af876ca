/*
 * Routes buffer messages to one listener per channel and passes each reply on to the sender's
 * callback.
 */
package engine

import messaging.BufferCallback
import messaging.BufferListener
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap

class BufferWriter {
    private val listeners = ConcurrentHashMap<String, BufferListener>()

    fun setHandler(channel: String, listener: BufferListener?) {
        // ConcurrentHashMap refuses null values, so null means removal.
        if (listener == null) listeners.remove(channel) else listeners[channel] = listener
    }

    /**
     * With no listener on the channel, the callback gets null at once.
     */
    fun send(channel: String, message: ByteBuffer?, callback: BufferCallback?) {
        val listener = listeners[channel]
        if (listener == null) {
            callback?.reply(null)
        } else {
            // The callback is called only when the listener replies; a null callback drops the
            // reply.
            listener.onMessage(message) { reply -> callback?.reply(reply) }
        }
    }
}
