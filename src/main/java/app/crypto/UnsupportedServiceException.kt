package app.crypto

/**
 * A system service was asked for by a manager type the SDK has no service name for.
 */
class UnsupportedServiceException(serviceType: String) : RuntimeException(serviceType)
