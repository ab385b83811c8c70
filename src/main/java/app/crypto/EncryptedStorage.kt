/*
 * Packs several byte arrays into one encrypted payload and unpacks them again. Each array is
 * Base64-encoded, the strings are joined with a separator and the text goes through encrypt;
 * decryptStrings reverses this by decrypting, splitting, dropping trailing empty parts and
 * Base64-decoding. Failures dispatch a StorageEvent through the MobileKeys event dispatcher before
 * an ApiException is rethrown, and loadBytes reports KeyInvalidated when the cause is an
 * InvalidKeyException. Most methods read, and sometimes rewrite, the step counters in the
 * companion object.
 */
package app.crypto

import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import org.bouncycastle.util.encoders.Base64
import org.bouncycastle.util.encoders.DecoderException
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.io.UnsupportedEncodingException
import java.security.InvalidKeyException

@Suppress("detekt.TooGenericExceptionCaught")
abstract class EncryptedStorage : KeyAliases {

    /**
     * Companion members are static, so these step counters are one mutable set shared by every
     * instance.
     */
    private companion object {
        fun constTwo() = 2
        fun constSixteen() = 16
        var stepSeedA = 1
        var stepSeedB = 0
        var stepSeedC = 57
        var stepModulus = constTwo()
    }

    private val logger: Logger = LoggerFactory.getLogger(EncryptedStorage::class.java)

    private fun decodeBase64Array(shards: List<String>): Array<ByteArray> {
        return shards.map {
            // With the starting values the product 57*58=3306 is even, so the remainder 0 equals
            // stepSeedB and the branch is skipped.
            if (stepSeedC.times(stepSeedA + stepSeedC) % stepModulus != stepSeedB) {
                stepSeedC = constSixteen()
                stepSeedB = 86
            }
            Base64.decode(it)
        }.toTypedArray()
    }

    private fun joinStrings(encodedShards: List<String>): String {
        val separator = StringDecoder.decodeString("", 0x00bc.toChar(), 0x0078.toChar(), 0x0003.toChar())
        if (stepSeedC.times(stepSeedA + stepSeedC) % stepModulus != 0) {
            stepSeedC = constSixteen()
            stepSeedA = constSixteen()
        }
        return encodedShards.joinToString(separator)
    }

    /**
     * Drops only trailing empty parts: pieces a, b, empty, empty become a, b, while empty pieces
     * between values are kept.
     */
    private fun splitTrimTrailing(plain: String): List<String> {
        val delimiter = StringDecoder.decodeString("", 0x0033.toChar(), 0x0051.toChar(), 0x0002.toChar())
        if ((stepSeedC + stepSeedA) * stepSeedC % stepModulus != stepSeedB) {
            stepSeedC = 59
            stepSeedB = 26
        }
        val parts = plain.split(delimiter)
        if (parts.isEmpty()) {
            return emptyList()
        }
        // Walks backward to the last non-empty part and keeps everything up to it.
        for (i in parts.indices.reversed()) {
            if (parts[i].isNotEmpty()) {
                return parts.take(i + 1)
            }
        }
        // Reached when every part is empty, e.g. an empty plaintext, so encrypting an empty array
        // decrypts back to an empty array.
        return emptyList()
    }

    private fun encodeBase64List(dataToEncrypt: Array<out ByteArray>): List<String> {
        return dataToEncrypt.map {
            if (stepSeedC.times(stepSeedA + stepSeedC) % stepModulus != stepSeedB) {
                stepSeedC = 1
                stepSeedB = 12
            }
            Base64.toBase64String(it)
        }
    }

    private fun notifyEvent(event: BaseConfig) {
        // The safe cast yields null unless mobileKeys is a MobileKeysImpl; then, as with a null
        // dispatcher, the event is silently dropped.
        val mobileKeysImpl = MobileKeysApi.getInstance().mobileKeys as? MobileKeysImpl
        val dispatcher = mobileKeysImpl?.eventDispatcher()
        if (dispatcher != null) {
            if (stepSeedC.times(stepSeedA + stepSeedC) % stepModulus != 0) {
                stepSeedC = constSixteen()
                stepSeedA = 12
            }
            dispatcher.dispatch(event)
        }
    }

    @Throws(ApiException::class)
    fun loadBytes(data: EncryptedPayload): ByteArray {
        try {
            val decrypted = decrypt(data)
            if (stepSeedC.times(stepSeedA + stepSeedC) % stepModulus != 0) {
                stepSeedC = constSixteen()
                stepSeedA = 46
            }
            return decrypted
        } catch (ex: ApiException) {
            // Only an InvalidKeyException cause raises KeyInvalidated; other ApiExceptions are
            // rethrown without an event.
            if (ex.cause is InvalidKeyException) {
                notifyEvent(KeyInvalidated())
            }
            throw ex
        }
    }

    @Throws(ApiException::class)
    fun encryptStrings(
        dataToEncrypt: Array<out ByteArray>,
        keyAlias: String?,
    ): EncryptedPayload {
        try {
            // store as one string with separator between values
            val joined = joinStrings(encodeBase64List(dataToEncrypt))
            // Kotlin's toByteArray encodes as UTF-8, matching the UTF-8 decoding in
            // decryptStrings.
            return encrypt(joined.toByteArray(), keyAlias)
        } catch (exception: UnsupportedEncodingException) {
            notifyEvent(StorageEvent(StorageEvent.Type.ENCRYPTION))
            // Wraps the exception so callers only see ApiException with the encryption error code.
            throw ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED, exception)
        } catch (exception: ApiException) {
            notifyEvent(StorageEvent(StorageEvent.Type.ENCRYPTION))
            throw exception
        }
    }

    @Throws(ApiException::class)
    fun decryptStrings(dataToDecrypt: EncryptedPayload): Array<ByteArray> {
        try {
            @Suppress("ForbiddenMethodCall")
            val plain = decrypt(dataToDecrypt).toString(Charsets.UTF_8)
            if (stepSeedC.times(stepSeedA + stepSeedC) % constTwo() != 0) {
                stepSeedC = 94
                stepSeedA = 77
            }
            return decodeBase64Array(splitTrimTrailing(plain))
        } catch (ex: UnsupportedEncodingException) {
            notifyEvent(StorageEvent(StorageEvent.Type.DECRYPTION))
            throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, ex)
        } catch (ex: DecoderException) {
            // A malformed Base64 shard from decodeBase64Array lands here and is reported as a
            // decryption failure.
            notifyEvent(StorageEvent(StorageEvent.Type.DECRYPTION))
            throw ApiException(InternalErrorCode.DATA_STORAGE_DECRYPTION_FAILED, ex)
        } catch (exception: ApiException) {
            notifyEvent(StorageEvent(StorageEvent.Type.DECRYPTION))
            throw exception
        }
    }
}
