/*
 * Wraps a reader session from the mobile keys API as a SecureChannel that relays APDU commands to
 * it. openSession, reached through startHandshake, must succeed before processApdu or encrypt can
 * work, because processApdu throws a FILE_NOT_FOUND StatusWordException while there is no session.
 * Select commands are filtered, and only those ApduHelper recognises lead to a select of the
 * applet AID. closeSession closes the session and schedules a readback.
 */
package app.crypto

import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysException
import com.assaabloy.mobilekeys.api.session.ReaderSession
import com.assaabloy.mobilekeys.common.tools.HexUtils
import com.assaabloy.seos.access.apdu.ApduCommand
import com.assaabloy.seos.access.apdu.SeosApduFactory
import com.assaabloy.seos.access.apdu.StatusWord
import com.assaabloy.seos.access.util.SeosConstants

import java.io.Closeable

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class SeosSession(private val mobileKeys: MobileKeys) : SecureChannel, ConfigSource, Closeable {

    /**
     * Set only after openReaderSession succeeds and never cleared here, so a later openSession
     * returns early even after closeSession.
     */
    private var sessionStarted = false
    private var session: ReaderSession? = null

    private val logger: Logger = LoggerFactory.getLogger(SeosSession::class.java)

    override fun getSessionId(): String? {
        return null
    }

    override fun close() {
        closeSession()
    }

    fun processApdu(command: ByteArray): ApduResponse {
        StringBuilder(StringDecoder.decodeString("", 'O', '\u00aa', '\u0003')).append(HexUtils.toHex(command))

        // Local copy so the smart cast holds. A null session means openSession has not succeeded.
        val session = session
            ?: throw StatusWordException(StringDecoder.decodeString("", 'M', '\u00a8', '\u0000'), StatusWord.FILE_NOT_FOUND)

        return try {
            val apduCommand = ApduCommand.parse(command)
            val response =
                if (apduCommand.isSelectAid()) {
                    // a select is only answered when it targets the SEOS applet

                    val dataCmd = apduCommand.data
                    // A select for any other AID is answered locally with FILE_NOT_FOUND, using
                    // its status bytes as the body, and never reaches the session.
                    if (!ApduHelper.isSeosSelectCommand(dataCmd)) {
                        HexUtils.toHex(dataCmd)
                        return ApduResponse(StatusWord.FILE_NOT_FOUND.toBytes(), StatusWord.FILE_NOT_FOUND)
                    }
                    // send select SEOS AID cmd to phone
                    val apduResultCmdAid = session.process(
                        SeosApduFactory.selectAidCommand(SeosConstants.getSeosAppletAid())
                    )
                    // On success the reply comes from ApduHelper wrapping the original select data
                    // rather than from the session's answer. Otherwise the session's failing
                    // response passes through.
                    if (apduResultCmdAid.status() == StatusWord.NO_ERROR)
                        ApduHelper.wrapResponse(dataCmd)
                    else
                        apduResultCmdAid
                } else {
                    session.process(apduCommand)
                }
            StringBuilder(StringDecoder.decodeChars("", '\u0095', '\u0005')).append(response.toHexString())
            ApduResponse(response.toBytes(), response.status())

        } catch (e: RuntimeException) {
            HexUtils.toHex(command)
            ApduResponse(StatusWord.WRONG_LENGTH.toBytes(), StatusWord.WRONG_LENGTH)
        }
    }

    fun scheduleReadback() {
        mobileKeys.scheduleReadback()
    }

    /**
     * Returns at once after a successful open. Either failure type from openReaderSession is
     * rethrown as a StatusWordException with status UNKNOWN, keeping the cause.
     */
    fun openSession() {
        if (sessionStarted) {
            return
        }
        try {
            session = mobileKeys.openReaderSession()
            sessionStarted = true
        } catch (e: MobileKeysException) {
            throw StatusWordException(StringDecoder.decodeString("", '\u00b5', '\u0080', '\u0002'), e, StatusWord.UNKNOWN)
        } catch (e: RuntimeException) {
            throw StatusWordException(StringDecoder.decodeChars("", '\u009e', '\u0002'), e, StatusWord.UNKNOWN)
        }
    }

    /**
     * With no session the close is skipped, but a readback is still scheduled.
     */
    fun closeSession() {
        session?.close()
        mobileKeys.scheduleReadback()
    }

    val isSessionOpen: Boolean
        get() = session?.isSessionOpen ?: false

    override fun isEstablished(): Boolean = isSessionOpen


    /**
     * Opening is synchronous, so no handshake bytes are produced and null is returned. Open
     * failures surface as RecoverableException carrying the message.
     */
    @Throws(RecoverableException::class)
    override fun startHandshake(): ByteArray? {
        try {
            openSession()
            return null
        } catch (e: StatusWordException) {
            throw RecoverableException(e.message)
        }
    }

    /**
     * Returns a new, unopened session that shares the same MobileKeys instance.
     */
    override fun getConfig(): SecureChannel {
        return SeosSession(mobileKeys)
    }

    /**
     * True only when a session was started but the underlying session no longer reports open.
     */
    override fun isHandshaking(): Boolean {
        return !isSessionOpen && sessionStarted
    }

    override fun getMtu(): Int = 0

    /**
     * Encryption here means relaying the bytes as an APDU and returning the bytes of the response.
     */
    @Throws(RecoverableException::class)
    override fun encrypt(data: ByteArray): ByteArray {
        try {
            return processApdu(data).data
        } catch (e: StatusWordException) {
            throw RecoverableException(e.message)
        }
    }

    /**
     * Pairs raw response bytes with their status word. For locally produced errors the data is
     * just that status word's own bytes.
     */
    class ApduResponse(data: ByteArray, status: StatusWord) {
        val status: StatusWord
        val data: ByteArray

        init {
            this.status = status
            this.data = data
        }
    }
}
