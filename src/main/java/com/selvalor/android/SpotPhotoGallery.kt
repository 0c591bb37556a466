/*
 * Shows a parking spot's photos in a horizontally swipeable pager of fixed height, with duplicate
 * URLs removed first. The pager, its accessibility state and the corner page badge all read the
 * same deduplicated list and current page, so they always agree. Each photo also shrinks toward
 * its bottom edge as the value from the caller's scrollOffset lambda grows, and that lambda is
 * read inside the graphics layer block.
 */
package com.selvalor.android

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp

@Composable
fun SpotPhotoGallery(
    photoUrls: List<String>,
    photoHeight: Dp,
    scrollOffset: () -> Int
) {
    // Keyed on photoUrls, so the deduplication reruns only when a different list is passed in, and
    // each URL keeps the position where it first appears.
    val photos = remember(photoUrls) { photoUrls.distinct() }
    // The page count is at least one, so an empty list still renders one page, whose getOrNull
    // lookup yields a null photoUrl.
    val pagerState = rememberPagerState { photos.size.coerceAtLeast(1) }
    val hasMultiplePhotos = photos.size > 1
    // This is the one-based page number, capped at pageCount. For example, currentPage 2 in a
    // three-photo pager gives 3.
    val displayedPage = (pagerState.currentPage + 1).coerceAtMost(pagerState.pageCount)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(photoHeight)
            .clipToBounds(),
        contentAlignment = Alignment.TopStart
    ) {
        // With a single photo, user swiping is turned off and no state description is set.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxSize()
                .semantics {
                    if (hasMultiplePhotos) stateDescription = "Photo $displayedPage of ${photos.size}"
                },
            userScrollEnabled = hasMultiplePhotos
        ) { page ->
            val photoUrl = photos.getOrNull(page)
            ListingPhoto(
                reference = photoUrl,
                description = "Parking space photo",
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        // Shrink the photo toward its bottom edge as the content scrolls over it
                        val progress = (scrollOffset().toFloat() / size.height.coerceAtLeast(1f))
                            .coerceIn(0f, 1f)
                        // Scale runs from 1 down to 0.78. For example, an offset of 150 on a 300px
                        // photo gives progress 0.5 and a scale of 0.89.
                        val scale = 1f - (0.22f * progress)

                        transformOrigin = TransformOrigin(0.5f, 1f)
                        scaleX = scale
                        scaleY = scale
                    },
                shape = RectangleShape,
                photoHeight = photoHeight
            )
        }
        if (hasMultiplePhotos) {
            // The badge's own semantics are cleared, so screen readers hear the position only
            // once, through the pager's state description.
            Surface(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(SelvaLorSpacing.medium)
                    .clearAndSetSemantics { },
                shape = CircleShape,
                color = colorResource(R.color.selvalor_midnight).copy(alpha = 0.92f),
                contentColor = colorResource(R.color.selvalor_white)
            ) {
                Text(
                    text = "$displayedPage / ${photos.size}",
                    modifier = Modifier.padding(
                        horizontal = SelvaLorSpacing.stack,
                        vertical = SelvaLorSpacing.tight
                    ),
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }
    }
}
