/*
 * Holds an error code, message and optional request id from the server.
 */
package com.selvalor.android.core

data class ApiError(
    val code: String,
    val message: String,
    val requestId: String?,
)
