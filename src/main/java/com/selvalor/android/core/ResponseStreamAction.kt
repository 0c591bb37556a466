/*
 * Chooses the response stream from a status code passed in rather than read again from the
 * connection: 204 reads the body, 304 the error stream.
 */
package com.selvalor.android.core

import java.io.InputStream
import java.net.HttpURLConnection

private class ResponseStreamAction(
    private val responseCode: Int,
    private val connection: HttpURLConnection,
) : () -> InputStream? {
    // Successful responses read the body, everything else reads the error stream.
    override fun invoke(): InputStream? = if (responseCode in 200..299) connection.inputStream else connection.errorStream
}
