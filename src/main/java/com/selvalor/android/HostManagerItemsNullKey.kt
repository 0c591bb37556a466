/*
 * Key function that returns null for every item, whatever its value.
 */
package com.selvalor.android

object HostManagerItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(
        item: Any?,
    ): Nothing? = null
}
