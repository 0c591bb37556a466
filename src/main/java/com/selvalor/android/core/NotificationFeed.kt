/*
 * Collects decoded notification pages in arrival order, drops items whose id was already seen, and
 * keeps the cursor for the next fetch.
 */
package com.selvalor.android.core

class NotificationFeed {
    var nextCursor: String? = null
        private set

    private val seenItems = mutableSetOf<String>()
    private val seenCursors = mutableSetOf<String>()
    private val items = mutableListOf<OverstayNotification>()

    fun addPage(raw: String): Boolean {
        val page = NotificationPage.decode(raw)
        // A repeated cursor would make paging loop, so it throws IllegalStateException.
        page.nextCursor?.let { check(seenCursors.add(it)) { "Notification list returned a repeated cursor" } }
        page.items
            .filter { seenItems.add(it.id) }
            .forEach(items::add)
        nextCursor = page.nextCursor
        // True means another page can be requested with nextCursor.
        return nextCursor != null
    }

    fun items(): List<OverstayNotification> = items.toList()
}
