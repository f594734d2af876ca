/*
 * Parses the backend's JSON answer into the wait before the next request.
 */
package cct

import java.io.Reader

/**
 * The backend's response: how long to wait before the next request, 0 when it says nothing.
 */
class JsonReader(val nextRequestMillis: Long) {
    companion object {
        fun parse(reader: Reader): JsonReader {
            val json = android.util.JsonReader(reader)
            var waitMillis = 0L
            json.beginObject()
            while (json.hasNext()) {
                if (json.nextName() == "nextRequestWaitMillis") {
                    // "2500" and 2500 both give 2500; a non-numeric string makes toLong throw.
                    waitMillis = if (json.peek() == android.util.JsonToken.STRING) json.nextString().toLong() else json.nextLong()
                } else {
                    // Other keys are skipped, so extra fields don't break the parse.
                    json.skipValue()
                }
            }
            json.endObject()
            return JsonReader(waitMillis)
        }
    }
}
