/*
 * Holds the JsonEncoderConfig from which the request body is encoded.
 */
package encoders

class DataEncoder(val config: JsonEncoderConfig)
