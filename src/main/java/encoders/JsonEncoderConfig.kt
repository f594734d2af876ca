/*
 * Bundles the encoder maps, the fallback and the null policy, in JsonEncoderContext's parameter
 * order.
 */
package encoders

class JsonEncoderConfig(
    val objectEncoders: Map<Class<*>, (Any, JsonEncoderContext) -> Unit>,
    val valueEncoders: Map<Class<*>, (Any, JsonEncoderContext) -> Unit>,
    val fallbackEncoder: (Any, JsonEncoderContext) -> Unit,
    val ignoreNullValues: Boolean
)
