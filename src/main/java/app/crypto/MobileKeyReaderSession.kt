/*
 * Feeds APDU commands to a SeosSession and posts status words that are not NO_ERROR to the
 * context's event bus. The opened event is posted at construction, after the OpeningHook is reset.
 * On close the hook is dispatched before the closed event is posted. Processing errors become an
 * APDU reply that carries a status word instead of being thrown.
 */
package app.crypto

import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.session.ReaderSession
import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.apdu.ApduResult
import com.assaabloy.seos.access.apdu.StatusWord
import java.io.Closeable

class MobileKeyReaderSession(keys: MobileKeys, internal val sessionContext: ReaderSessionContext) : ReaderSession, Closeable {
    /**
     * The engine is created and opened on first access. isSessionOpen and close also trigger this,
     * so closing an unused session opens one first.
     */
    private val engine: SeosSession by lazy {
        SeosSession(keys).also { it.openSession() }
    }
    /**
     * keys must be a MobileKeysImpl; any other implementation throws ClassCastException at
     * construction.
     */
    private val openingHook = OpeningHook((keys as MobileKeysImpl).getStore())

    init {
        sessionContext.getOpenedEvent()?.let { initialResult ->
            openingHook.reset()
            sessionContext.getEventBus().post(initialResult)
        }
    }

    override fun process(command: ApduCommand): ApduResult {
        val handleStatus: (StatusWord) -> Unit = { status ->
            sessionContext.handleStatus(status)?.let { sessionContext.getEventBus().post(it) }
        }
        return try {
            val response = engine.processApdu(command.toBytes())
            val statusWord = response.status
            // A status other than NO_ERROR is reported, but the response data is still returned to
            // the caller.
            if (statusWord != StatusWord.NO_ERROR) {
                handleStatus(statusWord)
            }

            ApduResult(response.data)
        } catch (e: Exception) {
            val status = (e as? StatusWordException)?.statusWord()
            // The reply falls back to FILE_NOT_FOUND, the status handler to UNKNOWN
            val bytes = (status ?: StatusWord.FILE_NOT_FOUND).toBytes()
            sessionContext.getLogger()
            handleStatus(status ?: StatusWord.UNKNOWN)
            ApduResult(bytes)
        }
    }

    override fun isSessionOpen(): Boolean = engine.isSessionOpen

    override fun close() {
        sessionContext.getLogger()

        engine.close()

        sessionContext.getClosedEvent()?.let { finalState ->
            sessionContext.dispatch(openingHook)
            sessionContext.getEventBus().post(finalState)
        }
    }
}
