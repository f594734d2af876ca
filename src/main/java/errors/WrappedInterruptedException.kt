/*
 * Carries an InterruptedException as the cause of an unchecked exception.
 */
package errors

class WrappedInterruptedException(cause: InterruptedException) : RuntimeException(cause)
