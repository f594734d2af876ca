/*
 * Wraps a FunctionRef source, kept exactly as it was given.
 */
package lang

import functions.FunctionRef

class LazyValue(val source: FunctionRef)
