package app.crypto

import com.assaabloy.mobilekeys.api.ble.OpeningResult
import com.assaabloy.mobilekeys.api.ble.OpeningStatus
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener

/**
 * A reader connection opened, failed or closed: posted on the EventBus and handed to a ReaderConnectionListener.
 */
class ReaderConnectionEvent private constructor(private val deliver: (ReaderConnectionListener) -> Unit) {

    /** Calls the listener's method for this event. */
    fun dispatchTo(listener: ReaderConnectionListener) = deliver(listener)

    /**
     * Each factory captures its arguments, nulls included, and passes them to the listener
     * unchanged.
     */
    companion object {
        @JvmStatic
        fun opened(reader: Reader?, openingType: OpeningType?) =
            ReaderConnectionEvent { it.onReaderConnectionOpened(reader, openingType) }

        @JvmStatic
        fun failed(reader: Reader?, openingType: OpeningType?, openingStatus: OpeningStatus?) =
            ReaderConnectionEvent { it.onReaderConnectionFailed(reader, openingType, openingStatus) }

        @JvmStatic
        fun closed(reader: Reader?, openingResult: OpeningResult?) =
            ReaderConnectionEvent { it.onReaderConnectionClosed(reader, openingResult) }
    }
}
