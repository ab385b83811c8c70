/*
 * When invoked, quits the owner's looper thread, and does nothing if none is set.
 */
package app.crypto

class ConnectActionTask(private val owner: ScanService) : () -> Unit {
    override fun invoke() {
        owner.looperThread?.quitLooper()
    }
}
