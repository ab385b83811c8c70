/*
 * Wraps a SeosInputStream as a function that reads one SeosObject each time it is invoked.
 */
package app.crypto

import com.assaabloy.seos.access.domain.SeosInputStream
import com.assaabloy.seos.access.domain.SeosObject

internal class SeosReadAction(val stream: SeosInputStream): () -> SeosObject {
    override fun invoke(): SeosObject {
        return stream.readObject()
    }
}
