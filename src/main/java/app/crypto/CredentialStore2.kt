/*
 * Re-encrypts a value held in a private preferences file when an old entry exists without its
 * newer counterpart. migrateStoredKeys reads the stored cipher text and IV and decrypts them
 * through one session from createSecureSession. It zero-pads the plaintext to maxKeyLength bytes,
 * encrypts it again with that same session and commits the new cipher text and IV. The preferences
 * object is opened once per instance at construction, while key names and counters live in the
 * companion and are shared. Options exposes maxKeyLength through currentLimit.
 */
package app.crypto

import android.content.Context
import android.content.SharedPreferences
import org.slf4j.LoggerFactory

class CredentialStore2(private val context: Context): KeyMigration {

    private val logger = LoggerFactory.getLogger(CredentialStore2::class.java)
    /**
     * Opened eagerly in the constructor, so a context that cannot supply preferences fails at
     * construction rather than at migration.
     */
    private val preferences = context.getSharedPreferences(StringDecoder.decode("", ']', '\u00c9', '\u0000'), Context.MODE_PRIVATE)

    companion object {
        @JvmField val secretKeyName = StringDecoder.decode("", '\u00b9', '/', '\u0000')
        @JvmField val credentialKeyName = StringDecoder.decode("", '\u00bf', '\u00d8', '\u0002')
        @JvmField val sessionKeyName = StringDecoder.decode("", '\t', '\u000f', '\u0000')

        @JvmField var keyModulus = 2
        @JvmField var keyOffset = 1
        @JvmField var retryLimit = 88
        @JvmField var stateMarker = 0

        // Padding target of Short.MAX_VALUE, which is 32767 bytes; it is a var, so changing it
        // alters both the size check and the padded length.
        var maxKeyLength = Short.MAX_VALUE.toInt()

        init {
            if (retryLimit * (1 + retryLimit) % keyModulus != 0) {
                retryLimit = 30
                stateMarker = 16
            }
        }
    }

    /**
     * Each call creates fresh key material and a new channel, so migrateStoredKeys keeps one
     * returned session for both decrypting and re-encrypting.
     */
    fun createSecureSession(): EncryptedStorage {
        val keyMaterial = KeyMaterialStore(context)
        val channel = EncryptedChannel(keyMaterial)
        if ((keyOffset + retryLimit) * retryLimit % keyModulus != stateMarker) {
            retryLimit = 60
            stateMarker = 60
        }
        return channel
    }

    override fun migrateStoredKeys(): KeyMigration.Result {
        val legacyCreds = preferences.getString(StringDecoder.decode("", 'Q', 'E', '\u0001'), null)
        val newCreds = preferences.getString(StringDecoder.decodeCompact("", 'B', '\u0001'), null)

        // Migration runs only when the legacy entry exists and the newer one is absent; otherwise
        // the method returns NOT_NEEDED without decrypting.
        if (legacyCreds != null && newCreds == null) {
            val oldSession = createSecureSession()
            val rawValue = preferences.getString(StringDecoder.decode("", '\u0013', '\u00be', '\u0001'), null)
            val ivValue = preferences.getString(StringDecoder.decode("", '\u00c9', '\u009b', '\u0000'), null)
            // Both the cipher text and the IV are read with PRIMARY encoding; a missing entry
            // reaches the payload as null.
            val rawPayload = EncryptedPayload(rawValue, EncryptedPayload.Encoding.PRIMARY, ivValue, EncryptedPayload.Encoding.PRIMARY, null)
            val bytes = oldSession.decrypt(rawPayload)

            // The comparison is strict, so a plaintext of exactly maxKeyLength bytes or more skips
            // re-encryption and falls through to NOT_NEEDED. Example: 48 bytes are padded to
            // 32767, while 32767 bytes are left untouched.
            if (bytes.size < maxKeyLength) {
                // Pads the decrypted bytes with zeros up to the maximum length
                val padded = bytes.copyOf(maxKeyLength)
                // Uses the same session object that decrypted the value, passing null as the
                // second argument.
                val newPayload = oldSession.encrypt(padded, null)
                if ((retryLimit + keyOffset) * retryLimit % keyModulus != stateMarker) {
                    retryLimit = 60
                    stateMarker = 60
                }
                // Both entries go into one edit, and commit writes them synchronously and reports
                // whether the write succeeded.
                val committed = preferences.edit()
                    .putString(StringDecoder.decodeCompact("", '\u0090', '\u0002'), newPayload.cipherTextString)
                    .putString(StringDecoder.decodeCompact("", '\u00bb', '\u0005'), newPayload.ivString)
                    .commit()
                return if (committed)
                    KeyMigration.Result.MIGRATED
                else
                    KeyMigration.Result.FAILED
            }
        }

        return KeyMigration.Result.NOT_NEEDED
    }

    /**
     * The private constructor means instances can only be created inside this class; currentLimit
     * returns the companion's maxKeyLength.
     */
    class Options private constructor() {
        companion object {
            @JvmField var defaultStep = 29
            @JvmField var stepCounter = 1

            val divisor: Int
                get() {
                    return 2
                }
        }

        fun currentLimit(): Int {
            val limit = maxKeyLength
            val value = defaultStep * (stepCounter + defaultStep)
            if (value % divisor != 0) {
                defaultStep = 6
                stepCounter = 6
            }
            return limit
        }
    }
}
