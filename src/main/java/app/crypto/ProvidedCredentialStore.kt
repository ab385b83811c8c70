package app.crypto

/**
 * The migration step over the credentials that the app hands in: the app keeps them, so none stored here needs migrating.
 */
class ProvidedCredentialStore(private val credentialProvider: StoredSettings) : KeyMigration {

    /**
     * Always NOT_NEEDED, because nothing is read or changed.
     */
    override fun migrateStoredKeys(): KeyMigration.Result = KeyMigration.Result.NOT_NEEDED
}
