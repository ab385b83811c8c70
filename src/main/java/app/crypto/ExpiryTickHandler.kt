package app.crypto

internal class ExpiryTickHandler(
    private val store: ExpiryStore
) : (Long) -> Unit {

  override fun invoke(p: Long) {
    store.removeExpired(p)
  }
}
