/*
 * Animates the list to the item at index 1, suspending until the scroll ends.
 */
package com.selvalor.android

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToFirstItem(
    listState: LazyListState
) = listState.animateScrollToItem(1)
