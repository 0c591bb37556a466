/*
 * Reacts to a cancellation cause by setting the shared cancelled flag, cancelling the stored
 * worker job if there is one, and then disconnecting the connection on an IO thread so the caller
 * does not block.
 */
package com.selvalor.android.core

import java.net.HttpURLConnection
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.asExecutor

private class CancellationHandler(
    private val cancelled: AtomicBoolean,
    private val workerReference: AtomicReference<Job?>,
    private val lifecycleLock: Any,
    private val connection: HttpURLConnection,
) : (Throwable) -> Unit {
    override fun invoke(cause: Throwable) {
        cancelled.set(true)
        workerReference.get()?.cancel()
        // Disconnect off the calling thread, guarded by the lifecycle lock.
        Dispatchers.IO.asExecutor().execute {
            // The disconnect waits until no other block holds the same lifecycle lock object.
            synchronized(lifecycleLock) { connection.disconnect() }
        }
    }
}
