package app.crypto

import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.session.ReaderSession
import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.apdu.ApduResult
import com.assaabloy.seos.access.apdu.StatusWord
import java.io.Closeable

class MobileKeyReaderSession(keys: MobileKeys, internal val channel: ApduChannel2) : ReaderSession, Closeable {
    private val engine: SeosSession by lazy {
        SeosSession(keys).also { it.openSession() }
    }
    private val openingHook = ApduCommand2((keys as MobileKeysImpl).getStore())

    init {
        channel.getResult()?.let { initialResult ->
            openingHook.reset()
            channel.getSession().post(initialResult)
        }
    }

    override fun process(command: ApduCommand): ApduResult {
        val handleStatus: (StatusWord) -> Unit = { status ->
            channel.handleStatus(status)?.let { channel.getSession().post(it) }
        }
        return try {
            val response = engine.processApdu(command.toBytes())
            val statusWord = response.status
            if (statusWord != StatusWord.NO_ERROR) {
                handleStatus(statusWord)
            }

            ApduResult(response.data)
        } catch (e: Exception) {
            val status = (e as? StatusWordException)?.statusWord()
            // The reply falls back to FILE_NOT_FOUND, the status handler to UNKNOWN
            val bytes = (status ?: StatusWord.FILE_NOT_FOUND).toBytes()
            channel.getLogger()
            handleStatus(status ?: StatusWord.UNKNOWN)
            ApduResult(bytes)
        }
    }

    override fun isSessionOpen(): Boolean = engine.isSessionOpen

    override fun close() {
        channel.getLogger()

        engine.close()

        channel.getState()?.let { finalState ->
            channel.dispatch(openingHook)
            channel.getSession().post(finalState)
        }
    }
}
