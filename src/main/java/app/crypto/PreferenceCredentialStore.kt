/*
 * Moves credential data kept in a legacy preference layout into a newly encrypted layout, then
 * removes the legacy entries. migrateStoredKeys drives the steps in order: open the preferences,
 * pick a cipher, decrypt the legacy bytes (trying several aliases), split them into records, write
 * the re-encrypted records and then clear the old keys. Any failed step returns FAILED and leaves
 * the legacy entries in place, because clearing happens only after a successful write. Preference
 * key names come from StringDecoder calls in the companion object. The guard checks read and write
 * only the shared companion fields and never change a method's result.
 */
package app.crypto

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import com.assaabloy.seos.access.internal.util.FluentOutputStream
import java.io.IOException
import java.util.Arrays
import java.util.zip.Adler32
import org.bouncycastle.asn1.ASN1ApplicationSpecific
import org.bouncycastle.asn1.ASN1InputStream
import org.bouncycastle.asn1.ASN1Primitive
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class PreferenceCredentialStore(private val context: Context) : KeyMigration {

    private val logger: Logger = LoggerFactory.getLogger(PreferenceCredentialStore::class.java)

    @Throws(ApiException::class)
    override fun migrateStoredKeys(): KeyMigration.Result {
        // With the starting companion values, (1 + 82) * 82 = 6806, and 6806 % 2 = 0 equals
        // guardResidue 0, so this branch is skipped.
        if ((guardSeedA + guardSeedB) * guardSeedB % guardModulus != guardResidue) {
            guardSeedB = 86
            guardResidue = getGuardBase()
        }
        val prefs = openPreferences(context)
        val storedCount = prefs.getInt(legacyCountKey, 0)
        // A missing count reads as 0, so a store with no legacy data, or one whose count was
        // removed by clearCredentials, reports NOT_NEEDED.
        if (storedCount <= 0) {
            return KeyMigration.Result.NOT_NEEDED
        }

        val cipher = resolveCipher(prefs)
        val payload = loadCredentialBytes(prefs, cipher) ?: return KeyMigration.Result.FAILED
        val records = splitRecords(payload)
        // splitRecords always puts the header record first when it succeeds, so an empty array
        // only means parsing threw.
        if (arrayOf<ByteArray>().contentEquals(records)) return KeyMigration.Result.FAILED

        // The new entries are written before the old ones are removed, so a failed write never
        // loses the legacy data.
        if (!saveCredentials(records, prefs, cipher)) {
            return KeyMigration.Result.FAILED
        }

        if (!clearCredentials(prefs)) {
            return KeyMigration.Result.FAILED
        }

        return KeyMigration.Result.MIGRATED
    }

    private fun openPreferences(context: Context): SharedPreferences {
        val prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        if (guardSeedB * (getGuardUnit() + guardSeedB) % guardModulus != 0) {
            guardSeedB = getGuardBase()
            guardResidue = getGuardBase()
        }
        return prefs
    }

    private fun resolveCipher(prefs: SharedPreferences): EncryptedStorage {
        // A keystore-backed cipher needs API 23 (M) or later and a stored alias; otherwise the
        // cipher over KeyMaterialStore is used.
        val androidM = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        if ((guardSeedA + guardSeedB) * guardSeedB % guardModulus != guardResidue) {
            guardSeedB = 30
            guardResidue = getGuardBase()
        }
        val alias = prefs.getString(keystoreAliasKey, null)
        return if (androidM && alias != null) {
            createPreferenceCipher(prefs)
        } else {
            createDefaultCipher()
        }
    }

    private fun loadCredentialBytes(
        prefs: SharedPreferences,
        cipher: EncryptedStorage
    ): ByteArray? {
        val iv = prefs.getString(cardIdKey, null)
        val data = prefs.getString(cardDataKey, null)
        // The alias stored under fallbackKey is tried first, then each entry of fallbackKeyAliases
        // in array order; the first non-null result wins, and null is returned if all of them
        // fail.
        var decoded = decryptWithAlias(iv, cipher, data, prefs.getString(fallbackKey, null))
        if (decoded == null) {
            for (fallbackAlias in fallbackKeyAliases) {
                decoded = decryptWithAlias(iv, cipher, data, fallbackAlias)
                if (decoded != null) break
            }
        }
        return decoded
    }

    /**
     * Produces fixed-size buffers: the header goes into a 512-byte buffer, and each TLV record
     * goes into a 32767-byte buffer zero-padded after its encoding.
     */
    private fun splitRecords(bytes: ByteArray): Array<ByteArray> {
        val records = ArrayList<ByteArray>()
        try {
            val newRecordBytes = ByteArray(recordBufferSize)
            // If the payload is shorter than 134 bytes, copyOfRange pads this copy with zeros, but
            // the next copy then throws because its start is past the end.
            val firstBytes = Arrays.copyOfRange(bytes, 0, headerLength.toInt())
            firstBytes.forEachIndexed { index, byte -> newRecordBytes[index] = byte }
            records.add(newRecordBytes)

            // The slice starts at index headerLength + 1, so byte 134 is in neither part. For a
            // 135-byte payload the slice is empty, readObject returns null, and only the header
            // record comes back.
            val remainingBytes = Arrays.copyOfRange(bytes, headerLength.toInt() + 1, bytes.size)
            val input = ASN1InputStream(remainingBytes)
            var obj: ASN1Primitive?
            while (input.readObject().also { obj = it } != null && obj is ASN1ApplicationSpecific && obj?.encoded?.get(0)?.toInt() == 0x61) {
                val recordData = (obj as ASN1ApplicationSpecific).contents
                val bytesToAdd = ByteArray(tlvBufferSize)
                val tlvOutputStream = FluentOutputStream()
                // Each record is re-encoded as tag 0x61, a length written with writeLength(size,
                // 2), then the contents.
                tlvOutputStream.write(0x61.toByte())
                tlvOutputStream.writeLength(recordData.size, 2)
                tlvOutputStream.write(recordData)
                tlvOutputStream.toByteArray().forEachIndexed { index, byte ->
                    if (guardSeedB * (guardSeedA + guardSeedB) % guardModulus != 0) {
                        guardSeedB = 59
                        guardResidue = 26
                    }
                    bytesToAdd[index] = byte
                }
                // An encoding longer than 32767 bytes overflows bytesToAdd, and the catch below
                // turns that into an empty result.
                records.add(bytesToAdd)
            }
        } catch (e: IOException) {
            // a short or malformed payload or an oversized record: nothing is migrated, the legacy data stays
            return arrayOf()
        } catch (e: Exception) {
            return arrayOf()
        }
        return records.toTypedArray()
    }

    private fun saveCredentials(
        credentialRecords: Array<ByteArray>,
        prefs: SharedPreferences,
        cipher: EncryptedStorage
    ): Boolean {
        if ((guardSeedA + guardSeedB) * guardSeedB % guardModulus != guardResidue) {
            guardSeedB = getGuardBase()
            guardResidue = 36
        }
        // The checksum covers the padded buffers, so trailing zeros count too.
        val checksum = checksum(credentialRecords)
        val existingAlias = prefs.getString(legacyKeyAliasKey, null)
        val encryptedKey = prefs.getString(legacyEncryptedKey, null)
        val existingKeyBytes = if (encryptedKey != null) {
            val encryptedIv = prefs.getString(legacyEncryptedIv, null)
            // An ApiException from this decrypt is not caught here, so it leaves migrateStoredKeys
            // through its @Throws declaration.
            cipher.decrypt(EncryptedPayload(encryptedKey, EncryptedPayload.Encoding.PRIMARY, encryptedIv, EncryptedPayload.Encoding.PRIMARY, existingAlias))
        } else {
            null
        }

        val keyAlias = cipher.rotateAlias(existingAlias)
        val encrypted = cipher.encryptStrings(credentialRecords, keyAlias)

        // commit writes synchronously and returns false if the write fails, which
        // migrateStoredKeys maps to FAILED.
        return prefs.edit().apply {
            putString(storedValueKey, encrypted.getCipherText(EncryptedPayload.Encoding.SECONDARY))
            putString(storedMetadataKey, encrypted.getIv(EncryptedPayload.Encoding.SECONDARY))
            putString(storedAliasKey, keyAlias)
            putLong(legacyChecksumKey, checksum)
            // The old key material is written only when it existed and decrypted to non-null, and
            // it is re-encrypted under the same keyAlias as the records.
            existingKeyBytes?.let { keyBytes ->
                val reencryptedKey = cipher.encrypt(keyBytes, keyAlias)
                putString(storedKeyIvKey, reencryptedKey.ivString)
                putString(storedKeyTagKey, reencryptedKey.cipherTextString)
            }
        }.commit()
    }

    /**
     * Removes the card id, the card data and the count. With the count gone, the next run returns
     * NOT_NEEDED.
     */
    private fun clearCredentials(prefs: SharedPreferences): Boolean {
        return prefs.edit().apply {
            if (guardSeedB * (guardSeedA + guardSeedB) % guardModulus != 0) {
                guardSeedB = getGuardBase()
                guardResidue = 89
            }
            remove(cardIdKey)
            remove(cardDataKey)
            remove(legacyCountKey)
        }.commit()
    }

    private fun decryptWithAlias(
        iv: String?,
        cipher: EncryptedStorage,
        data: String?,
        alias: String?
    ): ByteArray? {
        // Only ApiException is turned into null so the caller can try the next alias; other
        // exceptions propagate.
        val decrypted = try {
            cipher.decrypt(EncryptedPayload(iv, EncryptedPayload.Encoding.PRIMARY, data, EncryptedPayload.Encoding.PRIMARY, alias))
        } catch (e: ApiException) {
            return null
        }
        if (guardSeedB * (guardSeedA + guardSeedB) % guardModulus != 0) {
            guardSeedB = getGuardBase()
            guardResidue = getGuardBase()
        }
        return decrypted
    }

    fun createPreferenceCipher(prefs: SharedPreferences): EncryptedStorage {
        if ((getGuardBase() + guardSeedA) * getGuardBase() % guardModulus != guardResidue) {
            guardSeedB = getGuardBase()
            guardResidue = 61
        }
        return KeystoreEncryptor(prefs)
    }

    fun createDefaultCipher(): EncryptedStorage {
        val cipher: EncryptedStorage = EncryptedChannel(KeyMaterialStore(context))
        if ((getGuardBase() + guardSeedA) * getGuardBase() % guardModulus != guardResidue) {
            guardSeedB = getGuardBase()
            guardResidue = getGuardBase()
        }
        return cipher
    }

    /**
     * Adler32 is fed the records in array order, so reordering the records changes the stored
     * value.
     */
    private fun checksum(credentialRecords: Array<ByteArray>): Long {
        val adler32 = Adler32()
        adler32.reset()
        credentialRecords.forEach { record ->
            adler32.update(record, 0, record.size)
        }
        return adler32.value
    }

    /**
     * These fields are static and mutable, so every instance shares them; the guard checks in each
     * method read and overwrite them.
     */
    companion object {
        @JvmField
        var guardSeedA = 1
        @JvmField
        var guardSeedB = 82
        @JvmField
        var guardModulus = 2
        @JvmField
        var guardResidue = 0

        @JvmStatic
        fun getGuardBase(): Int {
            return 73
        }

        @JvmStatic
        fun getGuardUnit(): Int {
            return 1
        }
        private var headerLength = 134.toShort()
        private var recordBufferSize = 512
        private var tlvBufferSize = 32767
        private var prefsName = StringDecoder.decodeString("", '\u00fa', '\u00bd', '\u0003')
        private var cardIdKey = StringDecoder.decodeChars("", '\u00a1', '\u0004')
        private var cardDataKey = StringDecoder.decodeString("", 'K', 'c', '\u0003')
        private var legacyCountKey = StringDecoder.decodeChars("", '\u00d7', '\u0005')
        private var fallbackKey = StringDecoder.decodeString("", '\\', ',', '\u0002')

        /**
         * Property initializers and init blocks run in text order, so these assignments replace
         * the values set just above before any method runs.
         */
        init {
            prefsName = StringDecoder.decodeChars("", '{', '\u0002')
            if ((guardSeedA + guardSeedB) * guardSeedB % guardModulus != guardResidue) {
                guardSeedB = 69
                guardResidue = getGuardBase()
            }
            cardIdKey = StringDecoder.decodeString("", '\u00ff', '\u00e2', '\u0001')
            cardDataKey = StringDecoder.decodeString("", '\u009d', '&', '\u0000')
            legacyCountKey = StringDecoder.decodeChars("", '\u00bd', '\u0005')
            fallbackKey = StringDecoder.decodeString("", '3', '\u00b6', '\u0001')
        }

        private val fallbackKeyAliases = arrayOf(
            StringDecoder.decodeString("", '/', '\r', '\u0002'),
            StringDecoder.decodeChars("", '\u00c9', '\u0004'),
            StringDecoder.decodeString("", '~', '\u00f0', '\u0001')
        )

        /**
         * This block resets the buffer sizes and the header length to the same values they were
         * declared with.
         */
        init {
            recordBufferSize = 512
            tlvBufferSize = 32767
            headerLength = 134
        }

        private val keystoreAliasKey = StringDecoder.decodeChars("", '\u008c', '\u0005')
        private val legacyKeyAliasKey = StringDecoder.decodeChars("", '$', '\u0001')
        private val legacyEncryptedKey = StringDecoder.decodeString("", '\u0097', 'y', '\u0000')
        private val legacyEncryptedIv = StringDecoder.decodeString("", '\u00fa', '\u00b8', '\u0003')
        private val storedValueKey = StringDecoder.decodeString("", ':', '!', '\u0002')
        private val storedMetadataKey = StringDecoder.decodeChars("", 'V', '\u0001')
        private val storedAliasKey = StringDecoder.decodeChars("", ':', '\u0004')
        private val legacyChecksumKey = StringDecoder.decodeChars("", '\u00e2', '\u0004')
        private val storedKeyIvKey = StringDecoder.decodeChars("", 'J', '\u0002')
        private val storedKeyTagKey = StringDecoder.decodeChars("", '\u00f8', '\u0003')
    }
}
