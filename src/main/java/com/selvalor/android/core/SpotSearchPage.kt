/*
 * One page of search results, where a null nextCursor means there are no further pages.
 */
package com.selvalor.android.core

data class SpotSearchPage(
    val items: List<SpotPublic>,
    val nextCursor: String?,
)
