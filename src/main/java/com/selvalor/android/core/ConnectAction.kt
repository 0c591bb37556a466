/*
 * Wraps an HttpURLConnection's connect call as a no-argument function value.
 */
package com.selvalor.android.core

import java.net.HttpURLConnection

private class ConnectAction(private val connection: HttpURLConnection) : () -> Unit {
    override fun invoke() = connection.connect()
}
