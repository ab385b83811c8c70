/*
 * Adapts a Kotlin function to Runnable so handlers can schedule it; any result is discarded.
 */
package app.crypto

class InvokeRunnable(private val action: () -> Any?) : Runnable {

    override fun run() {
        this.action()
    }
}
