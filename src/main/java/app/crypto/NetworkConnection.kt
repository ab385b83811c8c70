package app.crypto

import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType
import com.assaabloy.mobilekeys.api.network.NetworkConnectionEvent
import com.assaabloy.seos.access.apdu.StatusWord
import org.slf4j.LoggerFactory

class NetworkConnection(override val tag: String, override val session: EventBus) : ApduChannel2 {

    override val logger = LoggerFactory.getLogger(NetworkConnection::class.java)

    override val result: NetworkConnectionEvent
        get() = NetworkConnectionEvent.connectionOpened(tag)

    override fun dispatch(command: ApduCommand2) {
        command.execute()
    }

    override fun state() = NetworkConnectionEvent.connectionClosed(tag)

    override fun handleStatus(status: StatusWord) = NetworkConnectionEvent.connectionInfo(tag, ReaderConnectionInfoType.fromStatusWord(status))
}
