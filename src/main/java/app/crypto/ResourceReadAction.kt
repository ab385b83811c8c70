package app.crypto

import com.assaabloy.mobilekeys.api.SeosResource
import com.assaabloy.seos.access.apdu.ApduCommand

/**
 * Function object that reads the wrapped [SeosResource] when invoked.
 */
class ResourceReadAction(
    @JvmField val resource: SeosResource
) : () -> ApduCommand? {

    /**
     * @return payload read from the wrapped [SeosResource]
     */
    override fun invoke(): ApduCommand? {
        return resource.read()
    }
}
