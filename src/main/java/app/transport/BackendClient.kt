/*
 * Settings for uploads; EventPayload bodies are encoded through the holder below.
 */
package app.transport

import cct.EventPayload
import encoders.DataEncoder
import encoders.JsonEncoderConfig
import encoding.EncodingException

/**
 * The log backend's settings: the read timeout and the encoder of the request body.
 */
class BackendClient(val readTimeout: Int) {
    /**
     * Objects that aren't maps, lists, strings, numbers or booleans reach the throwing fallback;
     * true skips null fields.
     */
    val encoderHolder = DataEncoder(
        JsonEncoderConfig(
            mapOf(EventPayload::class.java to { payload, context -> context.add("events", (payload as EventPayload).events) }),
            emptyMap(),
            { value, _ -> throw EncodingException("Couldn't find encoder for type " + value.javaClass.canonicalName) },
            true
        )
    )
}
