package app.crypto

import com.assaabloy.seos.access.apdu.StatusWord
import kotlin.jvm.internal.Lambda

class StatusWordCallback(val owner: MobileKeyReaderSession) : Lambda<Unit?>(1), Function1<StatusWord, Unit?> {

    override fun invoke(statusWord: StatusWord): Unit? {
        val event = this.owner.channel.handleStatus(statusWord)
        if (event != null) {
            this.owner.channel.getSession().post(event)
            return Unit
        }
        return null
    }
}
