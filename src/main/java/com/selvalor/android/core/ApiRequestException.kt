/*
 * Wraps an ApiError as an exception carrying the error's message.
 */
package com.selvalor.android.core

class ApiRequestException(
    val problem: ApiError,
    val status: Int? = null,
) : Exception(problem.message) {
    /**
     * For a failed server response: status is its HTTP status.
     */
    constructor(status: Int, problem: ApiError) : this(problem, status)
}
