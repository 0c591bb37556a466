/*
 * Maps an index to key(items[index]); out-of-range indices throw from the list.
 */
package com.selvalor.android

internal class BookingItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
