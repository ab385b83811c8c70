/*
 * Carries a StatusWord alongside a MobileKeysException, kept both in the superclass and in a field
 * that statusWord() returns.
 */
package app.crypto

import com.assaabloy.mobilekeys.api.MobileKeysApiErrorCode
import com.assaabloy.mobilekeys.api.MobileKeysException
import com.assaabloy.seos.access.apdu.StatusWord

class StatusWordException : MobileKeysException {
    private val statusWord: StatusWord

    /**
     * Reuses the cause's error code, while the other constructors use INTERNAL_ERROR.
     */
    constructor(message: String, cause: MobileKeysException, statusWord: StatusWord) : super(
        message,
        cause.getErrorCode(),
        cause,
        statusWord
    ) {
        this.statusWord = statusWord
    }

    /**
     * The null cause selects the Throwable? constructor, which gives INTERNAL_ERROR with no cause.
     */
    constructor(message: String, statusWord: StatusWord) : this(message, null, statusWord)

    constructor(message: String, cause: Throwable?, statusWord: StatusWord) : super(
        message,
        MobileKeysApiErrorCode.INTERNAL_ERROR,
        cause,
        statusWord
    ) {
        this.statusWord = statusWord
    }

    fun statusWord(): StatusWord = statusWord
}
