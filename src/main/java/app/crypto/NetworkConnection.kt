/*
 * Adapts a network reader connection to ReaderSessionContext, producing opened, closed and info
 * NetworkConnectionEvents labelled with the connection tag. Opening hooks run immediately on the
 * calling thread.
 */
package app.crypto

import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType
import com.assaabloy.mobilekeys.api.network.NetworkConnectionEvent
import com.assaabloy.seos.access.apdu.StatusWord
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class NetworkConnection(private val tag: String, private val session: EventBus) : ReaderSessionContext {

    override fun getTag() = tag

    override fun getEventBus() = session

    /**
     * A logger is looked up on each call rather than stored.
     */
    override fun getLogger(): Logger = LoggerFactory.getLogger(NetworkConnection::class.java)

    override fun getOpenedEvent() = NetworkConnectionEvent.connectionOpened(tag)

    override fun dispatch(hook: OpeningHook) {
        hook.execute()
    }

    override fun getClosedEvent() = NetworkConnectionEvent.connectionClosed(tag)

    /**
     * Maps the reader's status word to a connection info type and wraps it in an event for this
     * tag.
     */
    override fun handleStatus(status: StatusWord) = NetworkConnectionEvent.connectionInfo(tag, ReaderConnectionInfoType.fromStatusWord(status))
}
