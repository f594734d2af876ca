/*
 * Each call goes to messenger.send under this channel's name, callback and all.
 */
package messaging

import org.json.JSONObject
import java.nio.ByteBuffer

/**
 * Sends method calls on one channel as UTF-8 JSON: `{"method": …, "args": …}`.
 */
class EventChannel(val messenger: BufferMessenger, val name: String) {
    fun invokeMethod(method: String, arguments: Any?, callback: BufferCallback?) {
        // wrap turns maps and collections into JSON objects and arrays before they go under args.
        val call = JSONObject().put("method", method).put("args", JSONObject.wrap(arguments))
        messenger.send(name, ByteBuffer.wrap(call.toString().toByteArray(Charsets.UTF_8)), callback)
    }
}
