/*
 * Counter-tags searches so only the newest completion sets the empty-result flag; stale
 * completions return false.
 */
package com.selvalor.android.core

class LatestSearchRequest {
    private var current = 0L
    private var emptyResult = false

    fun begin(): Long {
        // A new search clears the flag until its own result arrives.
        emptyResult = false
        current += 1L
        return current
    }

    fun isCurrent(request: Long): Boolean = request == current

    fun complete(request: Long, resultCount: Int): Boolean {
        require(resultCount >= 0)
        if (!isCurrent(request)) return false
        emptyResult = resultCount == 0
        return true
    }

    fun hasEmptyResult(): Boolean = emptyResult
}
