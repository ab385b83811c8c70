/*
 * Supplies one fixed set of reader scan and connection settings through the ReaderSettings and
 * ConnectionConfig interfaces. Every getter returns a constant except getIds, which returns the
 * list passed to the constructor. createDescriptor reads several of these getters back to build an
 * AdvertisingData and wraps it in a new CredentialEntry.
 */
package app.crypto

import com.assaabloy.mobilekeys.api.ble.OpeningType
import java.util.UUID

class ReaderScanSettings(private val ids: List<Int>) : ReaderSettings, ConnectionConfig {

    override fun getVersion() = 2
    override fun getAlias() = null

    override fun getLabel() = StringDecoder.decode("", 'r', '\u0001')

    override fun getLocalName() = null

    override fun isSecure() = true

    override fun getIds() = ids

    /**
     * This differs from getSensitivity and getRssi, which both return -65; all three values reach
     * the AdvertisingData built in createDescriptor.
     */
    override fun getMinRssi() = -39

    override fun getDeviceName() = StringDecoder.decode("", '\u001a', 's', '\u0003')

    override fun isConnectable() = true

    override fun getRetryCount() = 0

    override fun getKeyName() = null

    /**
     * Only PROXIMITY is offered, and createDescriptor passes this set as the last AdvertisingData
     * argument.
     */
    override fun getOpeningTypes(): Set<OpeningType> = setOf(OpeningType.PROXIMITY)

    override fun getDisconnectionTimeout() = 5_000

    override fun getPriority() = 0

    override fun getScanIntervalMillis() = 1000L

    override fun isFilterDuplicates() = false

    override fun getTxPower() = -75

    override fun getApduFragmentTimeout() = 100
    override fun getApduTimeout() = 500

    override fun getMode() = 2

    override fun isLegacy() = false

    override fun getSensitivity() = -65

    override fun getSegmentLength() = 302

    override fun getConnectionPriority() = 0

    /**
     * Default to no payload
     */
    override fun getEotPayload() = ByteArray(0)

    override fun getVersionTag() = StringDecoder.decode("", '\u00bc', '\u0005')

    override fun isPaired() = false

    override fun getRssi() = -65

    override fun getConnectionTimeout() = 2000

    override fun autoConnect() = false

    override fun shouldNegotiateMtu() = true

    override fun transportFlags() = 0

    override fun physicalFlags() = 0

    fun createDescriptor(): CredentialEntry {
        // Arguments go in the order 1, minimum RSSI, sensitivity, RSSI, transmit power, so with
        // the current getters the values are 1, -39, -65, -65, -75; changing a getter changes the
        // descriptor.
        val params = AdvertisingData(
            1,
            getMinRssi(),
            getSensitivity(),
            getRssi(),
            getTxPower(),
            false,
            false,
            false,
            null,
            null,
            getOpeningTypes()
        )
        // A fresh random UUID is drawn on each call, so descriptors from separate calls carry
        // different ids.
        return CredentialEntry(UUID.randomUUID(), params, "", 0)
    }
}
