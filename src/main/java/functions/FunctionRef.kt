/*
 * Pairs an integer kind with a target object, both fixed at construction.
 */
package functions

class FunctionRef(val kind: Int, val target: Any)
