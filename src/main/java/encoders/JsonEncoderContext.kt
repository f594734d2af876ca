/*
 * Streams JSON into the Writer through one JsonWriter; encoders get this context back, so nested
 * values share the writer and the rules below.
 */
package encoders

import android.util.JsonWriter
import java.io.Writer

/**
 * Writes one object as JSON: object encoders write its fields through [add], value encoders write
 * one value, and the fallback takes any object that has neither.
 */
class JsonEncoderContext(
    writer: Writer,
    private val objectEncoders: Map<Class<*>, (Any, JsonEncoderContext) -> Unit>,
    private val valueEncoders: Map<Class<*>, (Any, JsonEncoderContext) -> Unit>,
    private val fallbackEncoder: (Any, JsonEncoderContext) -> Unit,
    private val ignoreNullValues: Boolean
) {
    val jsonWriter = JsonWriter(writer)

    /**
     * Opens the root object and runs its encoder but leaves the object open; finish must follow to
     * close it.
     */
    fun add(obj: Any) {
        jsonWriter.beginObject()
        (objectEncoders[obj.javaClass] ?: fallbackEncoder)(obj, this)
    }

    fun finish() {
        jsonWriter.endObject()
    }

    /**
     * When ignoreNullValues is true, a null writes nothing, not even the name; otherwise it writes
     * "name":null.
     */
    fun add(name: String, value: Any?) {
        if (value != null || !ignoreNullValues) {
            jsonWriter.name(name)
            writeValue(value)
        }
    }

    private fun writeValue(value: Any?) {
        when (value) {
            null -> jsonWriter.nullValue()
            is String -> jsonWriter.value(value)
            is Boolean -> jsonWriter.value(value)
            is Number -> jsonWriter.value(value)
            is Map<*, *> -> {
                jsonWriter.beginObject()
                // Keys are written with toString, so the key 1 becomes "1".
                value.forEach { (key, item) -> jsonWriter.name(key.toString()); writeValue(item) }
                jsonWriter.endObject()
            }
            is Collection<*> -> {
                jsonWriter.beginArray()
                value.forEach { writeValue(it) }
                jsonWriter.endArray()
            }
            else -> {
                // Classes match exactly, so a subclass misses; a found encoder gets the object
                // opened and closed around it, unlike the root.
                val objectEncoder = objectEncoders[value.javaClass]
                if (objectEncoder != null) {
                    jsonWriter.beginObject()
                    objectEncoder(value, this)
                    jsonWriter.endObject()
                } else {
                    (valueEncoders[value.javaClass] ?: fallbackEncoder)(value, this)
                }
            }
        }
    }
}
