/*
 * Shows a three-page introduction that the user pages through with the footer button or leaves
 * early with Skip, and both paths end in onDismiss. The only state is the current step index, held
 * in saveable state in OnboardingScreen. It selects the entry of onboardingSteps that
 * AnimatedContent renders, and it is passed to OnboardingFooter to draw the progress dots and
 * choose the button label. The footer never changes the index itself: it calls a lambda built by
 * OnboardingScreen that either advances the index or dismisses on the last step.
 */
package com.selvalor.android

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.tappableElement
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

/**
 * The size of this list sets the dot count and the "of N" announcement, and its lastIndex decides
 * when the button dismisses instead of advancing.
 */
private val onboardingSteps = listOf(
    OnboardingStep(
        title = "Find the Perfect Spot",
        subtitle = "Search driveways and garages that SelvaLor has reviewed, and see the price before you book.",
        illustration = R.drawable.selvalor_onboarding_find
    ),
    OnboardingStep(
        title = "Book in Seconds",
        subtitle = "Choose your time in 15-minute increments. Your space is confirmed once payment succeeds.",
        illustration = R.drawable.selvalor_onboarding_book
    ),
    OnboardingStep(
        title = "Park & Go",
        subtitle = "Get directions, access instructions, and manage your active parking session.",
        illustration = R.drawable.selvalor_onboarding_park
    )
)

/**
 * initialStep must lie in 0..onboardingSteps.lastIndex, because the index is used directly for the
 * list lookup passed to AnimatedContent.
 */
@Composable
fun OnboardingScreen(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    initialStep: Int = 0
) {
    // Keyed on initialStep, so the index survives activity recreation but resets when a caller
    // passes a different initialStep.
    val currentStepIndex = rememberSaveable(initialStep) { mutableIntStateOf(initialStep) }
    val isLast = currentStepIndex.intValue == onboardingSteps.lastIndex

    Surface(
        modifier = modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background
    ) {
        // Insets are applied before measuring, so maxWidth and maxHeight describe the area left
        // after the union of insets, which pads each edge by the larger of the two inset sets.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing.union(WindowInsets.tappableElement))
        ) {
            // Example: a landscape phone 400dp high is compact, so it gets the medium padding,
            // small gaps, a 106dp illustration and headlineMedium.
            val compactHeight = maxHeight < 500.dp
            // Uses the shorter side so that rotating the device does not change the result: 800 by
            // 1280 dp qualifies, and 411 by 891 dp does not.
            val isTabletFormFactor = minOf(maxWidth, maxHeight) >= 600.dp
            val outerPadding = if (compactHeight) SelvaLorSpacing.medium else SelvaLorSpacing.screen
            // Keeps content clear of the taskbar on tablets
            val taskbarClearance = if (isTabletFormFactor) 96.dp else 0.dp
            val sectionSpacing = if (compactHeight) SelvaLorSpacing.small else SelvaLorSpacing.medium

            // widthIn comes before fillMaxSize, so the fill is capped at the readable width and
            // the capped column is centred on wide windows.
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .widthIn(max = SelvaLorReadableWidth)
                    .fillMaxSize()
                    .padding(
                        start = outerPadding,
                        top = outerPadding,
                        end = outerPadding,
                        bottom = outerPadding + taskbarClearance
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Image(
                        painter = painterResource(R.drawable.brand_p),
                        contentDescription = "SelvaLor",
                        modifier = Modifier.size(36.dp)
                    )
                    // Dismisses from any step without advancing the index. The 48dp minimum width
                    // keeps the touch target usable.
                    BrandTextButton(
                        onClick = onDismiss,
                        modifier = Modifier.defaultMinSize(minWidth = 48.dp)
                    ) {
                        Text(text = "Skip")
                    }
                }

                // weight(1f) gives this box the height left by the header row and the footer, and
                // its maxHeight below serves as the viewport height for the scrolling column.
                BoxWithConstraints(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                ) {
                    // heightIn follows verticalScroll, whose content has unbounded height, so the
                    // column is at least as tall as the viewport. Short content is centred, and
                    // taller content, such as on a compact screen, scrolls.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .verticalScroll(rememberScrollState())
                            .heightIn(min = maxHeight)
                            .padding(vertical = sectionSpacing),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Runs a transition only when the index selects a different step object.
                        // The new page fades in over 210ms while sliding from one twelfth of its
                        // width to the right (90px on a 1080px page), and the old page fades out
                        // in 130ms.
                        AnimatedContent(
                            targetState = onboardingSteps[currentStepIndex.intValue],
                            transitionSpec = {
                                fadeIn(animationSpec = tween(210)) +
                                        slideInHorizontally(animationSpec = tween(230)) { fullWidth -> fullWidth / 12 } togetherWith
                                        fadeOut(animationSpec = tween(130))
                            },
                            label = "onboarding_step"
                        ) { targetStep ->
                            Column(
                                modifier = Modifier.fillMaxWidth(),
                                verticalArrangement = Arrangement.spacedBy(sectionSpacing),
                                horizontalAlignment = Alignment.Start
                            ) {
                                // Built from targetStep rather than the index, so the outgoing
                                // page keeps its own content while it fades. The image has no
                                // description because the title and subtitle carry the text.
                                Image(
                                    painter = painterResource(targetStep.illustration),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .align(Alignment.CenterHorizontally)
                                        .size(if (compactHeight) 106.dp else 220.dp)
                                )
                                Text(
                                    text = targetStep.title,
                                    style = if (compactHeight) {
                                        MaterialTheme.typography.headlineMedium
                                    } else {
                                        MaterialTheme.typography.headlineLarge
                                    }
                                )
                                Text(
                                    text = targetStep.subtitle,
                                    modifier = Modifier.widthIn(max = 440.dp),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodyLarge
                                )
                            }
                        }
                    }
                }

                // Keyed on isLast, so a new lambda is made when the last step is reached. The
                // increment runs only while isLast is false, which keeps the index in range: with
                // three steps it goes 0, 1, 2, and the next press calls onDismiss.
                val onContinueAction = remember(isLast, onDismiss, currentStepIndex) {
                    {
                        if (isLast) {
                            onDismiss()
                        } else {
                            currentStepIndex.intValue += 1
                        }
                    }
                }
                OnboardingFooter(
                    stepIndex = currentStepIndex.intValue,
                    isLast = isLast,
                    onContinue = onContinueAction
                )
            }
        }
    }
}

/**
 * Renders the Progress Indicator and Call to Action (CTA) at the bottom of the screen.
 */
@Composable
private fun OnboardingFooter(
    stepIndex: Int,
    isLast: Boolean,
    onContinue: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = SelvaLorSpacing.small),
        verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.stack),
        horizontalAlignment = Alignment.Start
    ) {
        // Rebuilt only when stepIndex changes. It gives the textless dot row one announced state,
        // for example "Step 2 of 3" when stepIndex is 1.
        val stepDescription = remember<SemanticsPropertyReceiver.() -> Unit>(stepIndex) {
            {
                stateDescription = "Step ${stepIndex + 1} of ${onboardingSteps.size}"
            }
        }
        Row(
            modifier = Modifier.semantics(properties = stepDescription),
            horizontalArrangement = Arrangement.spacedBy(SelvaLorSpacing.small),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Draws one dot per step. The active dot is 10dp and primary; the others use the small
            // spacing value as their size and the outline colour.
            repeat(onboardingSteps.size) { index ->
                val active = index == stepIndex
                Box(
                    modifier = Modifier
                        .size(if (active) 10.dp else SelvaLorSpacing.small)
                        .clip(CircleShape)
                        .background(
                            if (active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline
                        )
                )
            }
        }

        // Every step uses the same callback. The lambda from OnboardingScreen decides whether the
        // press advances or dismisses, and isLast here only picks the label.
        BrandButton(
            onClick = onContinue,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp)
        ) {
            Text(
                text = if (isLast) "Get Started" else "Continue",
                style = MaterialTheme.typography.titleMedium
            )
        }
    }
}
