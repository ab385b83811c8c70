/*
 * Listens for a broadcast whose int extra is read as an NfcAdapter state, and turns it into
 * onNfcOn or onNfcOff calls on the given listener. register and unregister attach this receiver to
 * the given context and track whether it is attached in a flag.
 */
package app.crypto

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.nfc.NfcAdapter

class NfcStateReceiver(
    private val context: Context,
    private val listener: NfcStateListener
) : BroadcastReceiver() {

    interface NfcStateListener {
        fun onNfcOn()
        fun onNfcOff()
    }

    private var registered = false

    private fun createFilter(): IntentFilter {
        return IntentFilter().apply {
            addAction(StringDecoder.decodeWithOffset("", '!', 'Q', '\u0001'))
        }
    }

    /**
     * Only STATE_ON and STATE_OFF call the listener, and any other state is ignored. A missing
     * state extra counts as STATE_OFF.
     */
    override fun onReceive(context: Context?, intent: Intent) {
        if (intent.action == StringDecoder.decode("", '\u00ca', '\u0002')) {
            when (intent.getIntExtra(StringDecoder.decode("", '\u001d', '\u0005'), NfcAdapter.STATE_OFF)) {
                NfcAdapter.STATE_OFF -> listener.onNfcOff()
                NfcAdapter.STATE_ON -> listener.onNfcOn()
            }
        }
    }

    /**
     * Register the receiver. Repeated calls to this method are idempotent.
     */
    fun register() {
        if (!registered) {
            // If registration throws IllegalArgumentException, registered stays false, so a later
            // call tries again.
            try {
                context.registerReceiver(this, createFilter())
                registered = true
            } catch (ignored: IllegalArgumentException) {
            }
        }
    }

    /**
     * Unregister the receiver. Repeated calls to this method are idempotent.
     */
    fun unregister() {
        if (registered) {
            // If unregistering throws IllegalArgumentException, registered stays true, so a later
            // call tries again.
            try {
                context.unregisterReceiver(this)
                registered = false
            } catch (ignored: IllegalArgumentException) {
            }
        }
    }
}
