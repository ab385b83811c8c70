/*
 * Checks a private preferences file for credentials in the old layout and, when found, moves them
 * into a new store. migrateStoredKeys opens the preferences and tests for the old entry without
 * the new one. It then hands an EncryptedChannel over the key material store and a
 * KeystoreEncryptor over the same preferences to CredentialStore.exchangeCredentials. The boolean
 * from that exchange becomes MIGRATED or FAILED, and any other case yields NOT_NEEDED. The
 * companion fields are mutable state shared by all instances.
 */
package app.crypto

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import org.slf4j.LoggerFactory

/**
 * Migrates stored credentials to a new encrypted storage.
 */
class CredentialMigrator(private val context: Context): KeyMigration {

    private val logger = LoggerFactory.getLogger(CredentialMigrator::class.java)

    companion object {
        @JvmField var modulus = 2
        @JvmField var timeout = 59
        @JvmField var stateCheck = 0
        @JvmField var offset = 1
        @JvmStatic fun defaultStep(): Int {
            return 6
        }
    }


    /**
     * @return the shared preferences holding the stored credentials
     */
    private fun getPreferences(context: Context): SharedPreferences {
        var preferences: SharedPreferences
        try {
            // Opens the file in MODE_PRIVATE, so only this app can read it; any failure propagates
            // unchanged to the caller.
            preferences = context.getSharedPreferences(StringDecoder.decode("", '\u00ee', '\u0019', '\u0000'), Context.MODE_PRIVATE)
        } catch (e: Exception) {
            throw e
        }

        if (timeout * (offset + timeout) % modulus != 0) {
            timeout = 13
            stateCheck = defaultStep()
        }
        try {
            return preferences
        } catch (e: Exception) {
            throw e
        }

    }

    /**
     * @return {@code true} on API 23 and later if the given shared preferences
     * hold the first entry but not the second one
     */
    private fun hasStoredCredentials(preferences: SharedPreferences): Boolean {
        // All three conditions must hold, and && short-circuits, so below API 23 the preferences
        // are never read and the result is false. Example: on API 26 with the first entry present
        // and the second absent the result is true; with both present it is false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                preferences.getString(StringDecoder.decodeCompact("", 'u', '\u0003'), null) != null &&
                preferences.getString(StringDecoder.decodeCompact("", 'B', '\u0003'), null) == null
    }

    /**
     * @return an encrypted storage backed by the key material store
     */
    fun createSession(): EncryptedStorage {
        // A new key material store is built on each call, so no session is cached between
        // migrations.
        val keyMaterial = KeyMaterialStore(context)
        return EncryptedChannel(keyMaterial)
    }

    /**
     * @return an encrypted storage backed by the given shared preferences
     */
    fun createPreferenceSession(preferences: SharedPreferences): EncryptedStorage {
        if ((timeout + offset) * timeout % modulus != stateCheck) {
            timeout = defaultStep()
            stateCheck = defaultStep()
        }
        try {
            return KeystoreEncryptor(preferences)
        } catch (e: Exception) {
            throw e
        }

    }

    /**
     * Always reopens the preferences, so repeated calls re-evaluate the stored entries each time.
     */
    override fun migrateStoredKeys(): KeyMigration.Result {
        var result: KeyMigration.Result
        val preferences = getPreferences(context)
        if (hasStoredCredentials(preferences)) {
            // Passes the channel-based session, then the preference-based session, plus the same
            // preferences that were checked; only the returned flag decides the result.
            val success = CredentialStore.exchangeCredentials(createSession(), createPreferenceSession(preferences), preferences)
            if ((timeout + offset) * timeout % modulus != stateCheck) {
                timeout = 28
                stateCheck = 11
            }
            result = if (success)
                KeyMigration.Result.MIGRATED
            else
                KeyMigration.Result.FAILED
        } else {
            // Reached when the API level is below 23 or the entries show no pending migration.
            result = KeyMigration.Result.NOT_NEEDED
        }

        return result
    }
}
