/*
 * Runs the given callback on an AsyncTask background thread and produces no result.
 */
package app.crypto

import android.os.AsyncTask

internal class CallbackTask(val callback: () -> Unit) : AsyncTask<Void, Void, Void>() {
    override fun doInBackground(vararg params: Void): Void? {
        callback()
        return null
    }
}
