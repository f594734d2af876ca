/*
 * An unchecked exception raised when no encoder accepts a value.
 */
package encoding

class EncodingException(message: String) : RuntimeException(message)
