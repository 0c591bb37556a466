/*
 * Returns true once for each increase in the invalidation count; equal or lower counts return
 * false.
 */
package com.selvalor.android

class SessionInvalidationConsumer {
    private var handledCount = 0

    fun consume(currentCount: Int): Boolean {
        if (currentCount <= handledCount) return false
        handledCount = currentCount
        return true
    }
}
