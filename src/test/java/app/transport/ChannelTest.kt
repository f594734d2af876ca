/*
 * Tests channel messaging through workers: per-channel listeners, a removed listener answering
 * null, and a print session's HTML error sent to the notifier channel as JSON.
 */
package app.transport

import bridge.Notifier
import channel.MessengerHost
import engine.BufferWriter
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import printing.HtmlRenderer
import session.SessionConfig
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
class ChannelTest {
    /**
     * Built over a BufferWriter, this worker is the messenger every test sends through.
     */
    private val worker = TransportWorker(0, BufferWriter())
    private val received = ArrayList<String?>()

    private fun bytes(text: String) = ByteBuffer.wrap(text.toByteArray())

    /**
     * Reading consumes the buffer's remaining bytes; a null buffer gives null.
     */
    private fun text(buffer: ByteBuffer?) = buffer?.let { String(ByteArray(it.remaining()).also(it::get)) }

    @Test
    fun listenersAnswerOnTheirOwnChannels() {
        for (channel in listOf("a", "b")) {
            worker.setBufferListener(channel) { message, reply ->
                received.add(channel + ":" + text(message))
                reply.reply(bytes("re-$channel"))
            }
        }
        worker.send("a", bytes("1")) { received.add(text(it)) }
        worker.send("b", bytes("2")) { received.add(text(it)) }
        worker.sendBuffer("b", bytes("3"))
        // The order shows each reply arrives at once, right after its message; sendBuffer still
        // reaches b's listener, but that reply goes nowhere.
        assertEquals(listOf("a:1", "re-a", "b:2", "re-b", "b:3"), received)
    }

    @Test
    fun channelWithoutListenerAnswersNull() {
        worker.setBufferListener("a") { _, _ -> received.add("removed listener") }
        worker.setBufferListener("a", null)
        worker.send("a", bytes("1")) { received.add(text(it)) }
        assertEquals(listOf(null), received)
    }

    @Test
    fun htmlErrorReachesTheNotifierChannel() {
        worker.setBufferListener(Notifier.NAME) { message, _ -> received.add(text(message)) }
        // This second worker sends through the first one's notifier channel, so the listener above
        // receives the call; job 7 comes from the session.
        TransportWorker(0, HtmlRenderer(SessionConfig(Notifier(MessengerHost(worker)), 7))).reportHtmlError("bad tag")
        val call = JSONObject(received.single()!!)
        assertEquals("onHtmlError", call.getString("method"))
        assertEquals("bad tag 7", call.getJSONObject("args").run { getString("error") + " " + getInt("job") })
    }
}
