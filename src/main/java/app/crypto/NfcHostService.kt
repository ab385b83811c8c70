/*
 * Answers NFC reader commands through host card emulation, treating a door opening as a set number
 * of separate reader sessions. Each command first passes canUseNfc, then takes a shared session
 * lease; the first command of a session raises the shared attemptCount and creates a
 * ReaderSession, which handles every APDU until the session closes. A session closes on
 * deactivation or after timeoutMillis with no command. If more sessions are still needed,
 * restartTransaction is scheduled 750 ms later unless a new session starts first. Opened, closed
 * and hook events fire only on the first or the final attempt.
 */
package app.crypto

import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import android.os.Handler
import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ReaderConnectionInfoType
import com.assaabloy.mobilekeys.api.hce.NfcParameters
import com.assaabloy.mobilekeys.api.session.ReaderSession
import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.apdu.StatusWord
import org.slf4j.Logger
import org.slf4j.LoggerFactory

open class NfcHostService : HostApduService(), ReaderSessionContext {
    private lateinit var readerSession: ReaderSession

    private var deactivationReason = -1

    override fun getLogger(): Logger = LoggerFactory.getLogger(NfcHostService::class.java)

    private val handler = Handler()

    override fun getTag(): String = StringDecoder.decodeChars("", 129.toChar(), '\u0002')

    override fun getEventBus(): EventBus = EventBus.getInstance(this)

    override fun dispatch(hook: OpeningHook) {
        // The hook is sent only on the final required session.
        if (attemptCount == transactionsNeeded) {
            hook.send()
        }
    }

    override fun getOpenedEvent(): Any? {
        // Only the first session of a sequence reports an opened event.
        return if (attemptCount == 1) {
            createOpenedEvent()
        } else {
            null
        }
    }

    override fun getClosedEvent(): Any? {
        return if (attemptCount == transactionsNeeded) {
            createClosedEvent(deactivationReason)
        } else {
            null
        }
    }

    override fun handleStatus(status: StatusWord): Any? {
        val nfcStatus = ReaderConnectionInfoType.fromStatusWord(status)
        return createInfoEvent(nfcStatus)
    }

    open fun canUseNfc(): Boolean {
        // Personalized keys and the predicate are always required; beyond that, either HCE is
        // available or the parameters allow attempts with the screen off.
        return hasPersonalizedKeys() && attemptNfc() &&
            (NfcHceChecker.isHceAvailable(applicationContext) || attemptNfcWithScreenOff)
    }

    private fun hasPersonalizedKeys(): Boolean {
        try {
            // Any failure while reading endpoint or key data counts as not personalized, so
            // commands are ignored.
            return mobileKeys.endpointInfo.isPersonalized && mobileKeys.listMobileKeys().isNotEmpty()
        } catch (e: Exception) {
            return false
        }
    }

    private val transactionsNeeded: Int
        get() = nfcParameters.numberOfNfcTransactionsNeeded()

    private val transactionBackOff: Long
        get() = nfcParameters.transactionBackOff()

    private val timeoutMillis: Long
        get() = (nfcParameters.timeout().takeIf { it > 0 } ?: Int.MAX_VALUE).toLong()

    private val sessionManager: ExpiringLease
        get() = (mobileKeys as MobileKeysImpl).sessionLease()

    private val delay: Long
        get() = if (attemptCount >= transactionsNeeded) transactionBackOff else 0

    private val hceSession: OpeningHook
        get() = OpeningHook((mobileKeys as MobileKeysImpl).hceSession())

    private val attemptNfcWithScreenOff: Boolean
        get() = nfcParameters.attemptNfcWithScreenOff()

    open val nfcParameters: NfcParameters
        get() = MobileKeysApi.getInstance().readerConnectionController.nfcParameters

    open val mobileKeys: MobileKeys
        get() = MobileKeysApi.getInstance().mobileKeys

    private fun attemptNfc(): Boolean = nfcParameters.attemptNfcPredicate().attemptNfc()

    override fun onDeactivated(reason: Int) {
        // Recorded so a later closed event can carry the reason.
        deactivationReason = reason
        closeSession()
    }

    private fun closeSession() {
        // Nothing is closed unless the lease extension succeeds.
        if (sessionManager.extend(this, delay)) {
            // Cancels the pending idle-timeout close so it cannot run a second time.
            handler.removeCallbacksAndMessages(null)
            readerSession.close()
            if (attemptCount == transactionsNeeded) {
                attemptCount = 0
            } else {
                // With two sessions needed, closing the first (count 1) schedules
                // restartTransaction in 750 ms; a second session acquiring the lease before then
                // clears the shared handler and cancels it.
                sharedHandler.postDelayed(InvokeRunnable(ServiceMethodReference(this)), retryDelayMs)
            }
        }
    }

    override fun processCommandApdu(commandApdu: ByteArray, extras: Bundle?): ByteArray? {
        if (!canUseNfc()) {
            // Returns no response bytes when NFC use is not allowed.
            return null
        }
        // A new session begins only when this instance does not already hold the lease.
        if (!sessionManager.isOwnedBy(this)) {
            if (!sessionManager.acquire(this)) {
                return null
            }
            attemptCount++
            sharedHandler.removeCallbacksAndMessages(null)
            readerSession = createReaderSession()
        }
        // Each command restarts the idle timer, so closeSession runs only after timeoutMillis with
        // no further command.
        handler.removeCallbacksAndMessages(null)
        val response = readerSession.process(ApduCommand.parse(commandApdu))
        handler.postDelayed({closeSession()}, timeoutMillis)
        return response.toBytes()
    }

    private fun restartTransaction() {
        // Reached when the 750 ms wait ends without a new session: sends the hook, reports closed
        // and starts counting again.
        hceSession.send()
        getEventBus().post(createClosedEvent(deactivationReason))
        attemptCount = 0
        // Holds the lease for the rest of the back-off; with a back-off of 2000 ms, it is extended
        // by 1250 ms after the 750 ms already spent.
        if (transactionBackOff > retryDelayMs) {
            if (sessionManager.acquire(this)) {
                sessionManager.extend(this, transactionBackOff - retryDelayMs)
            }
        }
    }

    /**
     * Open so subclasses can supply a different session.
     */
    open fun createReaderSession(): ReaderSession {
        return createSession(mobileKeys, this)
    }

    companion object {
        // Counts reader sessions across service instances.
        private var attemptCount = 0
        /**
         * Wait after a non-final session closes before the sequence is abandoned.
         */
        private const val retryDelayMs = 750L
        /**
         * One handler shared by all instances, created on first use by HandlerFactory, so any new
         * session can cancel a pending restart.
         */
        private val sharedHandler: Handler by lazy(HandlerFactory)

        /**
         * Gives other classes access to the private close and restart steps.
         */
        fun closeSessionFor(service: NfcHostService) {
            service.closeSession()
        }

        fun startTransactionFor(service: NfcHostService) {
            service.restartTransaction()
        }
    }
}
