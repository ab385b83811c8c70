package app.crypto

/**
 * Whether this phone is one that [DeviceClassifier] singles out.
 */
class DeviceCategory {
    enum class Match { MATCHED, UNMATCHED }
}
