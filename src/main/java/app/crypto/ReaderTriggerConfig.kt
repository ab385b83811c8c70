/*
 * Bundles a BLE session, an opening trigger action and a reader into one value with data-class
 * equality and copying.
 */
package app.crypto

import com.assaabloy.mobilekeys.api.ble.OpeningTriggerAction
import com.assaabloy.mobilekeys.api.ble.Reader

data class ReaderTriggerConfig(
    val session: BleSession,
    val triggerAction: OpeningTriggerAction,
    val reader: Reader
) {
    /**
     * Joins encoded labels with the session, trigger action and reader, each rendered by its own
     * toString.
     */
    override fun toString(): String =
        StringBuilder(TextDecoder.decodeChars("", '\u00b1', '\u0000')).append(session)
            .append(TextDecoder.decodeChars("", '\u0087', '\u0002'))
            .append(triggerAction)
            .append(TextDecoder.decodeCharsWithSeed("", '\u0011', '+', '\u0001'))
            .append(reader).append(TextDecoder.decodeChars(" ", '|', '\u0002')).toString()
}
