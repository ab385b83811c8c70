/*
 * Removes entries from the scanner that have expired by the given timestamp.
 */
package app.crypto

internal class ExpiryTickHandler(
    private val store: DeviceScanner<*>
) : (Long) -> Unit {

  override fun invoke(timestamp: Long) {
    store.removeExpired(timestamp)
  }
}
