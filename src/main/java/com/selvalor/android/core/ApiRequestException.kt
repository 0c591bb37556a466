/*
 * Wraps an ApiError as an exception carrying the error's message.
 */
package com.selvalor.android.core

class ApiRequestException(
    val problem: ApiError,
) : Exception(problem.message)
