/*
 * Decides whether an opening goes over the network or continues over BLE, using the trigger's
 * connection mode, its network condition and the reader's support. Network openings are started
 * through openingCallback and return false. NETWORK_ONLY triggers that cannot use the network run
 * unsupportedCallback and also return false.
 */
package app.crypto

import android.content.Context
import com.assaabloy.mobilekeys.api.ble.NetworkTriggerHelper
import com.assaabloy.mobilekeys.api.ble.OpeningTrigger
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader
import kotlin.jvm.JvmStatic

/**
 * Handles the logic for the opening.
 *
 * Returns true when the opening should go on over BLE.
 */
object OpeningRouter {

    @JvmStatic
    fun routeOpening(
        context: Context?,
        openingTrigger: OpeningTrigger,
        openingType: OpeningType,
        reader: Reader,
        openingCallback: OpeningCallback,
        unsupportedCallback: Action?
    ): Boolean {
        // BLE_ONLY returns true at once, without checking the network or running any callback.
        if (openingTrigger.connectionMode == OpeningTrigger.ConnectionMode.BLE_ONLY) {
            return true
        }

        // A null context skips the check and counts as network available.
        val isNetworkAvailable = (context == null || NetworkTriggerHelper.isNetworkAvailable(context))

        return if (reader.isNetworkSupported && isNetworkAvailable) {
            // Logic: Execute if no network condition exists OR if condition allows it
            if (openingTrigger.networkCondition == null || openingTrigger.networkCondition.shoudlUseNetwork(reader)) {
                // Fallback to BLE is never allowed for NETWORK_ONLY, even if the trigger permits
                // it.
                val allowFallback = openingTrigger.failedNetworkShouldFallbackToBle() &&
                        openingTrigger.connectionMode != OpeningTrigger.ConnectionMode.NETWORK_ONLY

                openingCallback.run(reader, openingType, allowFallback)

                false
            } else if (openingTrigger.connectionMode == OpeningTrigger.ConnectionMode.NETWORK_ONLY) {
                unsupportedCallback?.run()
                false
            } else {
                true
            }
        } else if (openingTrigger.connectionMode == OpeningTrigger.ConnectionMode.NETWORK_ONLY) {
            unsupportedCallback?.run()
            false
        } else {
            true
        }
    }
}
