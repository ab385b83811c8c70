/*
 * Members a reader session context provides: open and close events, event bus, tag, logger and
 * hook dispatch.
 */
package app.crypto

import com.assaabloy.seos.access.apdu.StatusWord
import org.slf4j.Logger

interface ReaderSessionContext {
    fun getOpenedEvent(): Any?
    fun getEventBus(): EventBus
    fun getClosedEvent(): Any?
    fun getTag(): String
    fun getLogger(): Logger

    fun dispatch(hook: OpeningHook)

    /**
     * Implementations that don't override this get null for every status word.
     */
    fun handleStatus(word: StatusWord): Any? {
        return null
    }
}
