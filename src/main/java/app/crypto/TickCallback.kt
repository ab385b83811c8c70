/*
 * Passes the elapsed-realtime clock, in milliseconds since boot, to onElapsed, but only while
 * entries is non-empty.
 */
package app.crypto

import android.os.SystemClock

class TickCallback<T>(
    val entries: Map<String, T>,
    val onElapsed: (Long) -> Unit
) :
    Callback<Void?> {
    override fun onResult(payload: Void?) {
        if (!entries.isEmpty()) {
            onElapsed(SystemClock.elapsedRealtime())
        }
    }
}
