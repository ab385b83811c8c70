package app.crypto

import android.content.SharedPreferences
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.util.ApiException

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException

import javax.crypto.Cipher
import javax.crypto.CipherOutputStream
import javax.crypto.KeyGenerator
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec

import kotlin.collections.listOf
import kotlin.io.copyTo

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Encrypts and decrypts data with secret keys kept in the Android KeyStore, one key per alias.
 */
open class KeystoreEncryptor(private val prefs: SharedPreferences) : EncryptedStorage() {

    /**
     * Deletes the KeyStore entry of every known alias and removes a stored preference.
     */
    override fun clear() {
        try {
            KeyAliases.Alias.values().forEach { deleteAlias(it.name) }
            prefs.edit().remove(StringDecoder.decodeKeyed("", '\u00b4', '\u00a6', '\u0001')).commit()
        } catch (e: Exception) {
            throw ApiException(InternalErrorCode.INTERNAL_ERROR, e)
        }
    }

    override fun usesLegacyFormat(): Boolean = false

    /**
     * Returns the key stored in the KeyStore under [alias].
     * If the requested key does not exist, a new key matching the alias is created and returned.
     */
    @Throws(
        UnrecoverableKeyException::class,
        NoSuchAlgorithmException::class,
        KeyStoreException::class,
        NoSuchProviderException::class,
        InvalidAlgorithmParameterException::class
    )
    open fun getKey(alias: String): Key {
        keyStore.getKey(alias, null)?.let {
            if (keyStore.containsAlias(alias)) {
                return it
            }
        }

        return createKey(alias)
    }

    /**
     * Creates a 128-bit key under [alias] using the Android KeyStore service.
     * Randomised encryption is NOT required for this key!
     */
    @Throws(
        NoSuchProviderException::class,
        NoSuchAlgorithmException::class,
        InvalidAlgorithmParameterException::class
    )
    open fun createKey(alias: String): Key {
        val keyGenerator = KeyGenerator.getInstance(
            StringDecoder.decode("", '\u00d1', '\u0004'), StringDecoder.decode("", 't', '\u0002')
        )
        val keyGenSpec = KeyGenParameterSpec.Builder(
            alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        ).setBlockModes(StringDecoder.decode("", '\u00d3', '\u0003')).setEncryptionPaddings(
            StringDecoder.decodeKeyed("", '\t', 'B', '\u0002')
        ).setUserAuthenticationRequired(false).setRandomizedEncryptionRequired(false)
            .setKeySize(keyBits).build()

        keyGenerator.init(keyGenSpec)
        return keyGenerator.generateKey()
    }

    /**
     * Encrypt the given [data] with the KeyStore key of the known alias matching [alias].
     */
    override fun encrypt(data: ByteArray, alias: String?): EncryptedPayload {
        try {
            val validatedAlias = KeyAliases.Alias.fromName(alias, KeyAliases.Alias.DEFAULT).name
            val key = getKey(validatedAlias)
            return encryptBytes(data, key, validatedAlias)
        } catch (e: Exception) {
            throw ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED, e)
        }
    }

    private fun encryptBytes(data: ByteArray, key: Key, alias: String): EncryptedPayload {
        try {
            val cipher = createCipher().apply { init(Cipher.ENCRYPT_MODE, key) }
            val encrypted = copyThroughCipher(cipher, data)
            return EncryptedPayload(encrypted, cipher.iv, alias)
        } catch (e: InvalidKeyException) {
            throw RuntimeException(
                StringDecoder.decode("", '\u00ab', '\u0000') + alias +
                    StringDecoder.decodeKeyed("", '\u0016', '9', '\u0002') + key.algorithm +
                    StringDecoder.decode("", 'K', '\u0002') + key.format +
                    StringDecoder.decode("", '\u001d', '\u0001') +
                    (key.encoded?.size?.toString() ?: StringDecoder.decode("", '\u00cd', '\u0005')),
                e
            )
        } catch (e: GeneralSecurityException) {
            throw RuntimeException(e)
        } catch (e: IOException) {
            throw RuntimeException(e)
        }
    }

    /**
     * Decrypt the data of the given [payload] with the KeyStore key of its alias.
     */
    override fun decrypt(payload: EncryptedPayload): ByteArray {
        try {
            val key = getKey(payload.alias)
            val data = payload.data
            val initVector = payload.iv
            return decryptBytes(data, key, initVector)
        } catch (e: Exception) {
            throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e)
        }
    }

    private fun decryptBytes(data: ByteArray, key: Key, initVector: ByteArray): ByteArray {
        try {
            val cipher = createCipher().apply {
                init(
                    Cipher.DECRYPT_MODE, key, IvParameterSpec(initVector)
                )
            }
            return copyThroughCipher(cipher, data)
        } catch (e: GeneralSecurityException) {
            throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e)
        } catch (e: IOException) {
            throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e)
        }
    }

    /**
     * Returns `true` if the KeyStore service has a key matching [alias].
     * Returns false if the KeyStore throws a [KeyStoreException].
     */
    open fun containsAlias2(alias: String): Boolean = try {
        keyStore.containsAlias(alias)
    } catch (e: KeyStoreException) {
        false
    }

    @Throws(NoSuchPaddingException::class, NoSuchAlgorithmException::class)
    open fun createCipher(): Cipher = Cipher.getInstance(StringDecoder.decode("", '\u009c', '\u0004'))

    override fun rotateAlias(alias: String?): String {
        try {
            val safeAlias = KeyAliases.Alias.fromName(alias, KeyAliases.Alias.DEFAULT).next().name
            deleteAlias(safeAlias)
            getKey(safeAlias)
            return safeAlias
        } catch (e: Exception) {
            throw ApiException(InternalErrorCode.INTERNAL_ERROR, e)
        }
    }

    /**
     * Delete the given [alias] if the KeyStore contains it.
     */
    open fun deleteAlias(alias: String) {
        try {
            if (containsAlias2(alias)) {
                keyStore.deleteEntry(alias)
            }
        } catch (e: KeyStoreException) {
            // The entry stays if the KeyStore refuses to delete it.
        }
    }

    /**
     * Holds the shared KeyStore, which is loaded when it is first needed.
     */
    companion object {
        private const val keyBits = 16 * 8

        private val sealedAlgorithm: String = StringDecoder.decode("", '\u0089', '\u0001')

        private val keyProviderName: String = StringDecoder.decode("", '/', '\u0004')

        private val keyStore: KeyStore by lazy { createKeyStore() }

        fun createKeyStore(): KeyStore = try {
            KeyStore.getInstance(StringDecoder.decodeKeyed("", '~', '=', '\u0000')).apply {
                load(null)
            }
        } catch (e: Exception) {
            throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, e)
        }
    }

    private val logger: Logger = LoggerFactory.getLogger(KeystoreEncryptor::class.java)

    private val tiers: List<BufferTier> = listOf(
        BufferTier({ keyProviderName.lowercase() == Build.MANUFACTURER.lowercase() }, 2048)
    )

    /**
     * Buffer size used when streaming through a cipher:
     * the size of the first tier whose condition holds, else 16384.
     */
    private val stepBufferSize: Int = tiers.firstOrNull { it.factory() }?.size ?: 16384

    @Throws(IOException::class)
    private fun copyThroughCipher(cipher: Cipher, bytes: ByteArray): ByteArray {
        return ByteArrayOutputStream().use { outputStream ->
            CipherOutputStream(outputStream, cipher).use { cipherStream ->
                ByteArrayInputStream(bytes).use { inputStream ->
                    inputStream.copyTo(
                        out = cipherStream, bufferSize = stepBufferSize
                    )
                }
            }

            outputStream.toByteArray()
        }
    }

    /**
     * A buffer [size] that applies when [factory] returns `true`.
     */
    data class BufferTier(val factory: () -> Boolean, val size: Int)
}
