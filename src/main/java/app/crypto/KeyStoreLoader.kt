/*
 * Exposes key store creation as a function object, delegating to KeystoreEncryptor.
 */
package app.crypto

import java.security.KeyStore

object KeyStoreLoader : () -> KeyStore {
    override fun invoke(): KeyStore = loadKeyStore()

    fun loadKeyStore(): KeyStore =
        KeystoreEncryptor.createKeyStore()
}
