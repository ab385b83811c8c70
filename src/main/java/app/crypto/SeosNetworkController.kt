/*
 * Adapts a network reader to the NetworkReaderController interface. It hands back the parameters
 * it was built with and opens a reader in one of two ways: by queuing a background task, or by
 * running a blocking transfer on the caller's thread.
 */
package app.crypto

import android.net.Uri

import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.network.NetworkParameters
import com.assaabloy.mobilekeys.api.network.NetworkReaderController

class SeosNetworkController (private val networkParameters: NetworkParameters, private val eventBus: EventBus
                            ) : NetworkReaderController {

     override fun networkConfiguration(): NetworkParameters {
        return networkParameters
    }

    override fun openNetworkReader(socketUri: Uri) {
        // The task is given this controller and the URI, and the call returns without waiting for
        // any result.
        SystemServiceResolver.runInBackground(NetworkReaderTask(this, socketUri))
    }

    override fun openNetworkReaderSynchronous(socketUri: Uri): Boolean {
        val mobileKeys = MobileKeysApi.getInstance().mobileKeys
        // Pairs a connection labelled from the URI's host, path and port, which is given the event
        // bus, with a socket resource built from the same parameters and URI, and returns
        // transfer's Boolean.
        return transfer(
            mobileKeys,
            NetworkConnection(socketUri.host + socketUri.path + "" + socketUri.port, eventBus),
            SocketSeosResource(networkParameters, socketUri)
        )
    }
}
