/*
 * Wraps reading a connection's HTTP response code as a no-argument function.
 */
package com.selvalor.android.core

import java.net.HttpURLConnection

private class ResponseCodeAction(private val connection: HttpURLConnection) : () -> Int {
    override fun invoke(): Int = connection.responseCode
}
