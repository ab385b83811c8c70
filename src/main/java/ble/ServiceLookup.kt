package ble

import android.content.Context

/**
 * Service lookup.
 * @param context Context.
 */
class ServiceLookup(private val context: Context) : (String) -> Any? {
  override fun invoke(serviceName: String) = context.getSystemService(serviceName)
}
