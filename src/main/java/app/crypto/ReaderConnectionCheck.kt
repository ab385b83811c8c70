/*
 * Allows a reader connection only when stored settings hold an address and are not active; any
 * other state fails with an endpoint error.
 */
package app.crypto

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode
import com.assaabloy.mobilekeys.api.internal.util.ApiException
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ReaderConnectionCheck(private val checker: StoredSettings) : ConnectionGuard {
    @Throws(ApiException::class)
    override fun checkState(): ConnectionGuard.CheckResult {
        // A null address or an active state throws ApiException instead of returning a failing
        // result.
        return if (checker.address != null && !checker.isActive) ConnectionGuard.CheckResult.OK else throw ApiException(InternalErrorCode.ENDPOINT_ERROR)
    }
    private val logger: Logger = LoggerFactory.getLogger(ReaderConnectionCheck::class.java)!!

}
