/*
 * Supplies a fixed Context through ValueFactory, the same instance every call.
 */
package inject

import android.content.Context
import provider.ValueFactory

class ContextProvider(private val context: Context) : ValueFactory {
    override fun get(): Any = context
}
