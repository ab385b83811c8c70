package app.crypto

import com.assaabloy.mobilekeys.api.SeosResource

/**
 * Function object that reads the wrapped [SeosResource] when invoked.
 */
class ResourceReadAction(
    @JvmField val resource: SeosResource
) : () -> ByteArray {

    /**
     * @return payload read from the wrapped [SeosResource]
     */
    override fun invoke(): ByteArray {
        return resource.read()
    }
}
