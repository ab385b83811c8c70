/*
 * A deferred action that opens the given network reader synchronously on whichever thread invokes
 * it.
 */
package app.crypto

import android.net.Uri

class NetworkReaderTask internal constructor(private val networkController: SeosNetworkController, private val networkReader: Uri) : () -> Unit {

    override fun invoke() {
        networkController.openNetworkReaderSynchronous(networkReader)
    }
}
