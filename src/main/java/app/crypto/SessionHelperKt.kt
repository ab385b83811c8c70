/*
 * Runs one reader-session transfer. The resource and a new session are both bound to a
 * CloseableScope. Each command read from the resource is processed, and its result is written back
 * until reading ends.
 */
package app.crypto

import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.SeosResource
import com.assaabloy.mobilekeys.api.SeosResourceException
import com.assaabloy.seos.access.apdu.StatusWord

/**
 * Reads APDU commands from the resource, processes them in a reader session
 * and writes the results back.
 */
fun transfer(keys: MobileKeys, ctx: ReaderSessionContext, source: SeosResource): Boolean {
    CloseableScope().use { scope ->
        scope.run { source.bind() }
        val session = scope.run { createSession(keys, ctx).bind() }
        return try {
            source.open()
            // generateSequence stops at the first null returned by ResourceReadAction, and that
            // ends the loop.
            val bounded = generateSequence(ResourceReadAction(source))
            bounded.forEach { command ->
                val result = session.process(command)
                source.write(result)
            }
            true
        } catch (e: SeosResourceException) {
            ctx.getLogger()
            ctx.handleStatus(StatusWord.UNKNOWN)?.let { status ->
                ctx.getEventBus().post(status)
            }
            false
        }
    }
}

fun createSession(keys: MobileKeys, ctx: ReaderSessionContext): MobileKeyReaderSession =
    MobileKeyReaderSession(keys, ctx)
