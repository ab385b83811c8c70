/*
 * Turns a status word from a reader session into an event through the session context and posts it
 * on that context's event bus.
 */
package app.crypto

import com.assaabloy.seos.access.apdu.StatusWord
import kotlin.jvm.internal.Lambda

class StatusWordCallback(val owner: MobileKeyReaderSession) : Lambda<Unit?>(1), Function1<StatusWord, Unit?> {

    override fun invoke(statusWord: StatusWord): Unit? {
        val event = this.owner.sessionContext.handleStatus(statusWord)
        if (event != null) {
            this.owner.sessionContext.getEventBus().post(event)
            // A non-null result means an event was posted; null means handleStatus produced none.
            return Unit
        }
        return null
    }
}
