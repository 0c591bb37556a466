/*
 * Shared function object that ignores its argument and always returns null.
 */
package com.selvalor.android

internal object BookingItemNoKey : (Any?) -> Nothing? {
        override fun invoke(item: Any?): Nothing? = null
    }
