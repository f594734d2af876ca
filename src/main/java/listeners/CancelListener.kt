/*
 * A marker interface: it declares no methods to implement.
 */
package listeners

interface CancelListener
