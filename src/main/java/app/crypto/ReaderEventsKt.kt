/*
 * Builds HCE connection events of the opened, closed and info kinds, each around a new
 * ReaderConnection, with -1 filling the reason slot when no close reason applies.
 */
package app.crypto

import com.assaabloy.mobilekeys.api.ReaderConnectionEventType
import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType
import com.assaabloy.mobilekeys.api.hce.HceConnectionEvent

fun createOpenedEvent(): HceConnectionEvent = HceConnectionEvent(ReaderConnection(), ReaderConnectionEventType.OPENED,
        -1, ReaderConnectionInfoType.INFO_NO_INFO)

/**
 * The caller's reason is passed through unchanged, and the info slot is left as INFO_NO_INFO.
 */
fun createClosedEvent(reason: Int): HceConnectionEvent = HceConnectionEvent(ReaderConnection(), ReaderConnectionEventType.CLOSED,
        reason, ReaderConnectionInfoType.INFO_NO_INFO)

fun createInfoEvent(type: ReaderConnectionInfoType): HceConnectionEvent = HceConnectionEvent(ReaderConnection(), ReaderConnectionEventType.INFO,
        -1, type)
