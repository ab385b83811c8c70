package app.crypto

import android.content.Context
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.ble.util.UuidPair

/**
 * Builds the GATT connector of the central role's reader sessions. Phones that [DeviceClassifier] matches ask for the
 * connection priority as soon as the GATT is opened; the others once connected.
 */
class BleOpeningFactory {

    /**
     * params must be a ConnectionConfig or the cast throws ClassCastException. MATCHED phones get
     * PRIORITY_LOW, all others PRIORITY_HIGH.
     */
    fun openSession(
        context: Context,
        executor: TaskExecutor,
        uuids: Map<Int, UuidPair>,
        listener: ScanListener,
        params: ScanConfiguration.ReaderConnectionParams,
        match: DeviceCategory.Match
    ): BleSession = BleConnector(
        context, executor, uuids, listener, params as ConnectionConfig,
        if (match == DeviceCategory.Match.MATCHED) ConnectionConfig.ConnectionMode.PRIORITY_LOW
        else ConnectionConfig.ConnectionMode.PRIORITY_HIGH
    )
}
