package app.crypto

import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType
import com.assaabloy.mobilekeys.api.network.NetworkConnectionEvent
import com.assaabloy.seos.access.apdu.StatusWord
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class NetworkConnection(private val tag: String, private val session: EventBus) : ReaderSessionContext {

    override fun getTag() = tag

    override fun getSession() = session

    override fun getLogger(): Logger = LoggerFactory.getLogger(NetworkConnection::class.java)

    override fun getResult() = NetworkConnectionEvent.connectionOpened(tag)

    override fun dispatch(command: OpeningHook) {
        command.execute()
    }

    override fun getState() = NetworkConnectionEvent.connectionClosed(tag)

    override fun handleStatus(status: StatusWord) = NetworkConnectionEvent.connectionInfo(tag, ReaderConnectionInfoType.fromStatusWord(status))
}
