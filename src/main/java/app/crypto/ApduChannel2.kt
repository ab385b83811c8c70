package app.crypto

import com.assaabloy.seos.access.apdu.StatusWord
import org.slf4j.Logger

interface ApduChannel2 {
    val result: Any
    val session: EventBus
    val state: Any
    val tag: String
    val logger: Logger

    fun dispatch(command: ApduCommand2)

    fun handleStatus(word: StatusWord): Any? {
        return null
    }
}
