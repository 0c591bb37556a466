/*
 * Exposes a connection's request output stream as a function, fetched each time it is invoked.
 */
package com.selvalor.android.core

import java.io.OutputStream
import java.net.HttpURLConnection

private class OutputStreamAction(private val connection: HttpURLConnection) : () -> OutputStream {
    override fun invoke(): OutputStream = connection.outputStream
}
