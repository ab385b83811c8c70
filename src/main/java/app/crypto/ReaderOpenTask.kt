/*
 * A Runnable that asks the BLE opening controller to connect to one reader, building an
 * open-reader trigger action from the stored reader and opening type.
 */
package app.crypto

import com.assaabloy.mobilekeys.api.ble.OpeningTriggerAction
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader

class ReaderOpenTask internal constructor(private val bleOpeningController: BleOpeningController, private val reader: Reader, private val openingType: OpeningType) : Runnable {

    override fun run() {
        bleOpeningController.connectToReader(OpeningTriggerAction.openReader(reader, openingType))
    }
}
