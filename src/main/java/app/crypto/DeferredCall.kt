/*
 * Wraps a pending pollStream call on the owner, with its stored name and request, as a
 * zero-argument function that runs only when invoked.
 */
package app.crypto

import kotlin.jvm.internal.Lambda

class DeferredCall(
        val owner: DefaultTrackerConfig,
        val name: String,
        val request: RemoteClient.Endpoint) : Lambda<ServerResponse>(0), Function0<ServerResponse> {

    override fun invoke(): ServerResponse {
        return owner.pollStream(name, request)
    }
}
