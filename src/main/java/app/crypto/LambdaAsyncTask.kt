package app.crypto

import android.os.AsyncTask

/**
 * Runs the block in the background and hands its result, or what it threw, to the main thread.
 */
internal class LambdaAsyncTask<T>(
    private val block: () -> T,
    private val onSuccess: (T) -> Unit,
    private val onError: (Throwable) -> Unit
) : AsyncTask<Void, Void, T>() {
    private var error: Throwable? = null

    /**
     * A throw is stored and null is returned, so the failure reaches the main thread instead of
     * escaping the worker.
     */
    override fun doInBackground(vararg params: Void): T? =
        try {
            block()
        } catch (e: Throwable) {
            error = e
            null
        }

    override fun onPostExecute(result: T) {
        // let returns Unit, not null, so onSuccess runs only when nothing was thrown.
        error?.let(onError) ?: onSuccess(result)
    }
}
