package app.crypto

import android.content.Context

/**
 * Looks up a system service of the wrapped [Context] by name.
 */
class ContextServiceLookup(
    private val context: Context,
) : (String) -> Any? {
    override fun invoke(name: String): Any? = context.getSystemService(name)
}
