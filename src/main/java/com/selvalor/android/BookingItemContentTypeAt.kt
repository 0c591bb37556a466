/*
 * Maps an index to contentType(items[index]), which may be null; invalid indices throw.
 */
package com.selvalor.android

internal class BookingItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
