/*
 * Wraps a block with error and success callbacks in an AsyncTask: createAsyncTask only builds the
 * task, and executeAsyncOn also starts it on a chosen executor.
 */
package app.crypto

import android.os.AsyncTask
import java.util.concurrent.Executor

fun <T> executeAsyncOn(
    executor: Executor,
    block: () -> T,
    onError: (Throwable) -> Unit,
    onSuccess: (T) -> Unit
): AsyncTask<Void, Void, T> {
	return createAsyncTask(block, onError, onSuccess).executeOnExecutor(executor)
}

fun <T> executeAsync(block: () -> T, onError: (Throwable) -> Unit, onSuccess: (T) -> Unit): AsyncTask<Void, Void, T> {
	// Uses the shared thread pool, so tasks started here may run in parallel rather than one after
	// another.
	return executeAsyncOn(AsyncTask.THREAD_POOL_EXECUTOR, block, onError, onSuccess)
}

fun <T> createAsyncTask(block: () -> T, onError: (Throwable) -> Unit, onSuccess: (T) -> Unit): AsyncTask<Void, Void, T> {
	return LambdaAsyncTask(block, onSuccess, onError)
}
