package app.crypto

import com.assaabloy.seos.access.apdu.StatusWord
import kotlin.jvm.internal.Lambda

class StatusWordCallback(val owner: MobileKeyReaderSession) : Lambda<Unit?>(1), Function1<StatusWord, Unit?> {

    override fun invoke(statusWord: StatusWord): Unit? {
        val event = MobileKeyReaderSession.getSessionContext(this.owner).handleStatus(statusWord)
        if (event != null) {
            MobileKeyReaderSession.getSessionContext(this.owner).getSession().post(event)
            return Unit
        }
        return null
    }
}
