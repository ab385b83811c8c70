package app.crypto

/** Encrypting or decrypting stored data failed. */
class StorageEvent(type: StorageEvent.Type) : ConfigBase(type) {
    /**
     * ENCRYPTION and DECRYPTION name the step that failed; KeyInvalidated carries KEY_INVALIDATED.
     */
    enum class Type : BaseConfig.Type { ENCRYPTION, DECRYPTION, KEY_INVALIDATED }
}

/** The KeyStore key of the stored data is no longer valid. */
class KeyInvalidated : ConfigBase(StorageEvent.Type.KEY_INVALIDATED)
