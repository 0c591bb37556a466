/*
 * Merges decoded pages into one list, keeping the first copy of each spot id in arrival order, and
 * refuses any page whose cursor repeats.
 */
package com.selvalor.android.core

/** Accumulates public discovery pages using the item ID as its stable identity. */
class SpotSearchResults {
    private val spots = mutableListOf<SpotPublic>()
    private val seenIds = mutableSetOf<String>()
    private val seenCursors = mutableSetOf<String>()

    fun addPage(raw: String): String? {
        val page = SpotDecoder.decodeSearchPage(raw)
        // Reject a page whose continuation cursor was already seen.
        check(page.nextCursor == null || seenCursors.add(page.nextCursor)) {
            "Public discovery repeated a page cursor"
        }
        // Later duplicates are dropped, so a spot that appears on two pages keeps its first
        // version.
        page.items.forEach { if (seenIds.add(it.id)) spots.add(it) }
        return page.nextCursor
    }

    fun items(): List<SpotPublic> = spots.toList()
}
