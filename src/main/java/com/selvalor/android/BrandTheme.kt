/*
 * Defines the app's Compose design tokens (font families, corner shapes, a typography set, light
 * and dark colour schemes and a primary gradient) plus a few composables that read them back at
 * call time. Those composables take colours and text styles from MaterialTheme.colorScheme and
 * MaterialTheme.typography, so they only show these tokens when selvaLorColors, SelvaLorTypography
 * and SelvaLorShapes are installed in an enclosing MaterialTheme. BrandSection, BrandReadingPanel
 * and BrandDisclosure stack caller content in padded columns on rounded Surfaces. BrandButton
 * layers the gradient behind a transparent Material button. Spacing comes from SelvaLorSpacing
 * members such as large, medium, small and stack. The other Brand controls (outlined and text
 * buttons, text field, filter chip, checkbox, alert dialog, cards) wrap their Material3
 * counterparts with these shapes and colours.
 */
package com.selvalor.android

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Shapes
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Only Normal and SemiBold are registered, and these are the two weights that SelvaLorTypography
 * and SelvaLorPriceTypography ask for.
 */
internal val SelvaLorSora = FontFamily(
    Font(R.font.sora_regular, FontWeight.Normal),
    Font(R.font.sora_semibold, FontWeight.SemiBold)
)

/**
 * Corners of 12dp for controls. BrandReadingPanel and BrandDisclosure reuse this shape.
 */
internal val SelvaLorControlShape = RoundedCornerShape(12.dp)
/**
 * Corners of 26dp for large surfaces. BrandSection and BrandButton both use it, so the button's
 * gradient background and its Material shape follow the same outline.
 */
internal val SelvaLorSurfaceShape = RoundedCornerShape(26.dp)
/**
 * Rounds only the top two corners and leaves the bottom edge square.
 */
internal val SelvaLorSheetShape = RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp)

/**
 * Maps the three smaller Material shape slots to the 12dp control shape and the two larger ones to
 * the 26dp surface shape. Any component reading MaterialTheme.shapes therefore gets one of just
 * two radii.
 */
internal val SelvaLorShapes = Shapes(
    extraSmall = SelvaLorControlShape,
    small = SelvaLorControlShape,
    medium = SelvaLorControlShape,
    large = SelvaLorSurfaceShape,
    extraLarge = SelvaLorSurfaceShape
)

/**
 * Monospace family with a single Normal weight. The price style below does not use it.
 */
internal val SelvaLorMono = FontFamily(
    Font(R.font.jetbrains_mono_regular, FontWeight.Normal)
)

/** Dedicated style for price amounts — Sora, not monospace. */
val SelvaLorPriceTypography = TextStyle(
    fontFamily = SelvaLorSora,
    fontWeight = FontWeight.SemiBold,
    fontSize = 22.sp,
    lineHeight = 28.sp
)

/**
 * Starts from Material 3's default Typography and copies each style, so sizes, line heights and
 * tracking keep their defaults unless set here. Every style switches to Sora. Display, headline,
 * title and label styles become SemiBold, while body styles keep their default weight. Only
 * headlineLarge and headlineMedium get new sizes, with negative letter spacing that tightens the
 * larger glyphs.
 */
val SelvaLorTypography: Typography =
    Typography().let { baseTypography ->
        baseTypography.copy(
            displayLarge = baseTypography.displayLarge.copy(fontFamily = SelvaLorSora, fontWeight = FontWeight.SemiBold),
            displayMedium = baseTypography.displayMedium.copy(fontFamily = SelvaLorSora, fontWeight = FontWeight.SemiBold),
            displaySmall = baseTypography.displaySmall.copy(fontFamily = SelvaLorSora, fontWeight = FontWeight.SemiBold),
            headlineLarge = baseTypography.headlineLarge.copy(
                fontFamily = SelvaLorSora,
                fontWeight = FontWeight.SemiBold,
                fontSize = 40.sp,
                lineHeight = 46.sp,
                letterSpacing = (-0.8).sp
            ),
            headlineMedium = baseTypography.headlineMedium.copy(
                fontFamily = SelvaLorSora,
                fontWeight = FontWeight.SemiBold,
                fontSize = 32.sp,
                lineHeight = 38.sp,
                letterSpacing = (-0.6).sp
            ),
            headlineSmall = baseTypography.headlineSmall.copy(fontFamily = SelvaLorSora, fontWeight = FontWeight.SemiBold),
            titleLarge = baseTypography.titleLarge.copy(fontFamily = SelvaLorSora, fontWeight = FontWeight.SemiBold),
            titleMedium = baseTypography.titleMedium.copy(fontFamily = SelvaLorSora, fontWeight = FontWeight.SemiBold),
            titleSmall = baseTypography.titleSmall.copy(fontFamily = SelvaLorSora, fontWeight = FontWeight.SemiBold),
            bodyLarge = baseTypography.bodyLarge.copy(fontFamily = SelvaLorSora),
            bodyMedium = baseTypography.bodyMedium.copy(fontFamily = SelvaLorSora),
            bodySmall = baseTypography.bodySmall.copy(fontFamily = SelvaLorSora),
            labelLarge = baseTypography.labelLarge.copy(fontFamily = SelvaLorSora, fontWeight = FontWeight.SemiBold),
            labelMedium = baseTypography.labelMedium.copy(fontFamily = SelvaLorSora, fontWeight = FontWeight.SemiBold),
            labelSmall = baseTypography.labelSmall.copy(fontFamily = SelvaLorSora, fontWeight = FontWeight.SemiBold)
        )
    }

/**
 * Both are Dp values, so any width compared with them must also be in dp, not pixels.
 */
internal val SelvaLorTabletBreakpoint = 840.dp
internal val SelvaLorReadableWidth = 720.dp

/** Corner radius of text fields, the radius of SelvaLorControlShape. */
object SelvaLorRadius {
    val field = 12.dp
}

/**
 * Named colours read from the installed colour scheme, so they follow the dark theme: Surface is
 * the card surface, DividerLight the outline used for tracks and dividers, BrandGlow the primary
 * accent.
 */
object SelvaLorColors {
    val Surface: Color @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.surface
    val DividerLight: Color @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.outline
    val BrandGlow: Color @Composable @ReadOnlyComposable get() = MaterialTheme.colorScheme.primary
}

/**
 * Small label in onSurfaceVariant. Under SelvaLorTypography, labelMedium already carries Sora
 * SemiBold, so only the 0.8sp letter spacing is added here.
 */
@Composable
fun BrandEyebrow(
    label: String
) {
    Text(
        text = label,
        style = MaterialTheme.typography.labelMedium.copy(letterSpacing = 0.8.sp),
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

@Composable
internal fun selvaLorColors(darkTheme: Boolean = false): ColorScheme =
    if (darkTheme) {
        // primary, secondary, tertiary and surfaceTint share one literal, so all accent roles
        // render identically in dark mode.
        darkColorScheme(
            primary = Color(0xFF6EA8FF),
            onPrimary = colorResource(id = R.color.selvalor_dark),
            primaryContainer = Color(0xFF003D99),
            onPrimaryContainer = Color(0xFFD6E4FF),
            secondary = Color(0xFF6EA8FF),
            onSecondary = colorResource(id = R.color.selvalor_dark),
            secondaryContainer = Color(0xFF1E222B),
            onSecondaryContainer = Color(0xFFE2E2E6),
            tertiary = Color(0xFF6EA8FF),
            onTertiary = colorResource(id = R.color.selvalor_dark),
            tertiaryContainer = Color(0xFF1E222B),
            onTertiaryContainer = Color(0xFFE2E2E6),
            background = Color(0xFF0A0E16),
            onBackground = Color(0xFFE2E2E6),
            surface = Color(0xFF1C2028),
            onSurface = Color(0xFFE2E2E6),
            surfaceVariant = Color(0xFF252A36),
            onSurfaceVariant = Color(0xFFC4C7D0),
            surfaceTint = Color(0xFF6EA8FF),
            inverseSurface = colorResource(id = R.color.selvalor_white),
            inverseOnSurface = colorResource(id = R.color.selvalor_dark),
            error = Color(0xFFF97066),
            onError = colorResource(id = R.color.selvalor_dark),
            errorContainer = Color(0xFF4A1010),
            onErrorContainer = Color(0xFFFFB4AB),
            outline = Color(0xFF8E919A),
            outlineVariant = Color(0xFF44474F),
            surfaceBright = Color(0xFF2E3442),
            surfaceDim = Color(0xFF14171E),
            surfaceContainerLowest = Color(0xFF101319),
            surfaceContainerLow = Color(0xFF181C24),
            surfaceContainer = Color(0xFF1E222B),
            surfaceContainerHigh = Color(0xFF252A36),
            surfaceContainerHighest = Color(0xFF2C3240)
        )
    } else {
        // secondary and tertiary repeat primary. Every surfaceContainer tier and surfaceBright
        // resolve to selvalor_white, so the light theme does not tell those elevation tiers apart
        // by colour.
        lightColorScheme(
            primary = colorResource(id = R.color.selvalor_primary),
            onPrimary = colorResource(id = R.color.selvalor_white),
            primaryContainer = colorResource(id = R.color.selvalor_blue_soft),
            onPrimaryContainer = colorResource(id = R.color.selvalor_dark),
            secondary = colorResource(id = R.color.selvalor_primary),
            onSecondary = colorResource(id = R.color.selvalor_white),
            secondaryContainer = colorResource(id = R.color.selvalor_white),
            onSecondaryContainer = colorResource(id = R.color.selvalor_dark),
            tertiary = colorResource(id = R.color.selvalor_primary),
            onTertiary = colorResource(id = R.color.selvalor_white),
            tertiaryContainer = colorResource(id = R.color.selvalor_white),
            onTertiaryContainer = colorResource(id = R.color.selvalor_dark),
            background = colorResource(id = R.color.selvalor_paper),
            onBackground = colorResource(id = R.color.selvalor_dark),
            surface = colorResource(id = R.color.selvalor_white),
            onSurface = colorResource(id = R.color.selvalor_dark),
            surfaceVariant = colorResource(id = R.color.selvalor_paper),
            onSurfaceVariant = colorResource(id = R.color.selvalor_muted),
            surfaceTint = colorResource(id = R.color.selvalor_white),
            inverseSurface = colorResource(id = R.color.selvalor_navy),
            inverseOnSurface = colorResource(id = R.color.selvalor_white),
            error = colorResource(id = R.color.selvalor_error),
            onError = colorResource(id = R.color.selvalor_white),
            errorContainer = colorResource(id = R.color.selvalor_error_soft),
            onErrorContainer = colorResource(id = R.color.selvalor_error),
            outline = colorResource(id = R.color.selvalor_line),
            outlineVariant = colorResource(id = R.color.selvalor_paper),
            surfaceBright = colorResource(id = R.color.selvalor_white),
            surfaceDim = colorResource(id = R.color.selvalor_paper),
            surfaceContainerLowest = colorResource(id = R.color.selvalor_white),
            surfaceContainerLow = colorResource(id = R.color.selvalor_white),
            surfaceContainer = colorResource(id = R.color.selvalor_white),
            surfaceContainerHigh = colorResource(id = R.color.selvalor_white),
            surfaceContainerHighest = colorResource(id = R.color.selvalor_white)
        )
    }

/**
 * Renders one line as label, colon and value. For example, label "Zone" and value "B" give "Zone:
 * B", with "Zone: " in SemiBold.
 */
@Composable
fun BrandDetail(label: String, value: String) {
    Text(
        text = buildAnnotatedString {
            // The separator sits inside the bold span, so it takes the label's weight. With an
            // empty label, the text starts with a bold ": ".
            withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) {
                append(label)
                append(": ")
            }
            // An explicit Normal overrides whatever weight bodyMedium carries and keeps the value
            // lighter than the label.
            withStyle(SpanStyle(fontWeight = FontWeight.Normal)) {
                append(value)
            }
        },
        style = MaterialTheme.typography.bodyMedium
    )
}

/**
 * Full-width surface with a 4dp shadow and 26dp corners. The title and the caller's content share
 * one column, so SelvaLorSpacing.stack separates the title from the first child as well as the
 * children from each other.
 */
@Composable
fun BrandSection(
    title: String,
    modifier: Modifier = Modifier,
    tone: BrandSectionTone = BrandSectionTone.Neutral,
    content: @Composable ColumnScope.() -> Unit
) {
    Surface(
        modifier = modifier
            .fillMaxWidth(),
        shape = SelvaLorSurfaceShape,
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 4.dp
    ) {
        Column(
            modifier = Modifier.padding(SelvaLorSpacing.large),
            verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.stack)
        ) {
            // heading() lets screen readers jump between sections by this title.
            Text(
                text = title,
                modifier = Modifier.fillMaxWidth().semantics { heading() },
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurface
            )
            content()
        }
    }
}

/**
 * Inset panel with 12dp corners on surfaceVariant. Setting contentColor makes any Text inside
 * default to onSurface without passing a colour. Content is padded by medium and separated by
 * small gaps.
 */
@Composable
fun BrandReadingPanel(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = SelvaLorControlShape,
        color = MaterialTheme.colorScheme.surfaceVariant,
        contentColor = MaterialTheme.colorScheme.onSurface
    ) {
        Column(
            modifier = Modifier.padding(SelvaLorSpacing.medium),
            verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.small),
            content = content
        )
    }
}

/**
 * Expandable section that runs either uncontrolled or controlled. When expanded is null, the saved
 * local flag decides. When a caller passes a value, that value wins and the local flag is only
 * written, so the parent must update expanded from onExpandedChange or the section never changes.
 */
@Composable
fun BrandDisclosure(
    title: String,
    initiallyExpanded: Boolean = false,
    tone: BrandSectionTone = BrandSectionTone.Neutral,
    expanded: Boolean? = null,
    onExpandedChange: (Boolean) -> Unit = {},
    content: @Composable ColumnScope.() -> Unit
) {
    // Keyed on title: a new title starts a fresh saved flag from initiallyExpanded, and for the
    // same title the flag survives activity recreation.
    var localExpanded by rememberSaveable(title) { mutableStateOf(initiallyExpanded) }
    val isExpanded = expanded ?: localExpanded
    // The whole block turns surfaceVariant while open. The header surface below uses this same
    // colour, so no seam shows between header and body.
    val containerColor = if (isExpanded) MaterialTheme.colorScheme.surfaceVariant else MaterialTheme.colorScheme.surface
    val sectionPadding = SelvaLorSpacing.medium
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = SelvaLorControlShape,
        color = containerColor
    ) {
        Column(
            verticalArrangement = Arrangement.Top
        ) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .semantics(mergeDescendants = true) {
                        stateDescription = if (isExpanded) "Expanded" else "Collapsed"
                    }
                    .clickable(role = Role.Button) {
                        // next is derived from the displayed state, not from localExpanded, so in
                        // controlled mode a click always proposes the opposite of what is shown.
                        val next = !isExpanded
                        localExpanded = next
                        onExpandedChange(next)
                    },
                shape = SelvaLorControlShape,
                color = containerColor,
                contentColor = MaterialTheme.colorScheme.onSurface
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = sectionPadding, vertical = SelvaLorSpacing.small),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(SelvaLorSpacing.small)
                ) {
                    // weight(1f) gives the title all the width left after the 20dp chevron, so a
                    // long title wraps instead of pushing the chevron out.
                    Text(
                        text = title,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleSmall
                    )
                    // Read outside the Canvas because the draw lambda is not composable and cannot
                    // read MaterialTheme.
                    val indicatorColor = MaterialTheme.colorScheme.primary
                    // Chevron pointing up when expanded, down when collapsed
                    Canvas(
                        modifier = Modifier
                            .size(20.dp)
                            .clearAndSetSemantics { }) {
                        // On the 20dp canvas the centre is at (10,10)dp. When expanded, sign is
                        // -1, so the tip lands at (10,8)dp and the ends at (6,12) and (14,12)dp.
                        // When collapsed, this is mirrored and the tip sits at (10,12)dp.
                        val cx = size.width / 2f
                        val cy = size.height / 2f
                        val sign = if (isExpanded) -1f else 1f
                        val tip = Offset(cx, cy + 2.dp.toPx() * sign)
                        val edgeY = cy - 2.dp.toPx() * sign
                        val edgeOffset = 4.dp.toPx()
                        drawLine(indicatorColor, Offset(cx - edgeOffset, edgeY), tip, 2.dp.toPx(), StrokeCap.Round)
                        drawLine(indicatorColor, tip, Offset(cx + edgeOffset, edgeY), 2.dp.toPx(), StrokeCap.Round)
                    }
                }
            }
            // The divider and the content are composed only while open, so collapsed content holds
            // no composition state.
            if (isExpanded) {
                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = sectionPadding),
                    color = MaterialTheme.colorScheme.outline.copy(alpha = 0.35f)
                )
                // Top padding is small because the divider already separates the body from the
                // header. The other sides match the header's medium inset, so the text lines up.
                Column(
                    modifier = Modifier.padding(
                        start = sectionPadding,
                        top = SelvaLorSpacing.small,
                        end = sectionPadding,
                        bottom = sectionPadding
                    ),
                    verticalArrangement = Arrangement.spacedBy(SelvaLorSpacing.stack),
                    content = content
                )
            }
        }
    }
}

/**
 * Brand primary gradient (midnight → primary blue). Applied only to enabled buttons.
 */
@Composable
internal fun selvaLorPrimaryGradient(): Brush {
    // Both colours are resolved here so that remember can key on them.
    val midnight = colorResource(id = R.color.selvalor_midnight)
    val primary = colorResource(id = R.color.selvalor_primary)
    // The brush is rebuilt only when either resource colour changes. With no start or end given,
    // linearGradient runs from the top-left to the bottom-right of whatever it fills.
    return remember(midnight, primary) {
        Brush.linearGradient(listOf(midnight, primary))
    }
}

/**
 * Material Button with a minimum height of 48dp. When enabled, its background is the primary
 * gradient, drawn by a modifier behind a transparent container. When disabled, it drops the
 * gradient and uses a plain disabled container colour.
 */
@Composable
fun BrandButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit
) {
    // Light surfaces use the brand disabled colour; dark surfaces use surfaceContainerHighest
    val isLight = MaterialTheme.colorScheme.surface.luminance() > 0.5f
    // luminance() runs from 0 for black to 1 for white. Surfaces above 0.5 count as light and get
    // the brand disabled colour.
    val disabledBg = if (isLight) colorResource(id = R.color.selvalor_disabled)
    else MaterialTheme.colorScheme.surfaceContainerHighest

    // The gradient is drawn only when enabled, so it cannot show around or through the disabled
    // container colour. Clipping it to the same SelvaLorSurfaceShape as the Button keeps it inside
    // the button's rounded outline.
    val bgModifier = if (enabled) {
        modifier
            .background(
                brush = selvaLorPrimaryGradient(),
                shape = SelvaLorSurfaceShape
            )
    } else {
        modifier
    }

    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = if (enabled) {
            // heightIn comes after background in the chain, so the gradient covers the full final
            // size, including any height that the 48dp minimum adds.
            bgModifier.heightIn(min = 48.dp)
        } else {
            modifier.heightIn(min = 48.dp)
        },
        shape = SelvaLorSurfaceShape,
        // Transparent so the gradient background shows through
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.Transparent,
            contentColor = colorResource(id = R.color.selvalor_white),
            disabledContainerColor = disabledBg,
            disabledContentColor = MaterialTheme.colorScheme.onSurfaceVariant
        ),
        content = content
    )
}

/**
 * Material OutlinedButton on the 26dp surface shape with a minimum height of 48dp, the secondary
 * partner of BrandButton. colors lets a caller switch to error colours for destructive actions.
 */
@Composable
fun BrandOutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ButtonColors = ButtonDefaults.outlinedButtonColors(),
    content: @Composable RowScope.() -> Unit
) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = 48.dp),
        enabled = enabled,
        shape = SelvaLorSurfaceShape,
        colors = colors,
        content = content
    )
}

/** The secondary action of a card: the same control as BrandOutlinedButton. */
@Composable
fun BrandSecondaryButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit
) {
    BrandOutlinedButton(onClick = onClick, modifier = modifier, content = content)
}

/**
 * Material TextButton on the 12dp control shape with a minimum height of 48dp, for low-emphasis
 * actions such as Skip, Cancel or Retry.
 */
@Composable
fun BrandTextButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    colors: ButtonColors = ButtonDefaults.textButtonColors(),
    content: @Composable RowScope.() -> Unit
) {
    TextButton(
        onClick = onClick,
        modifier = modifier.heightIn(min = 48.dp),
        enabled = enabled,
        shape = SelvaLorControlShape,
        colors = colors,
        content = content
    )
}

/** Material OutlinedTextField on the 12dp control shape; every argument is passed through. */
@Composable
fun BrandOutlinedTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    label: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    supportingText: (@Composable () -> Unit)? = null,
    isError: Boolean = false,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    singleLine: Boolean = false
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        enabled = enabled,
        label = label,
        trailingIcon = trailingIcon,
        supportingText = supportingText,
        isError = isError,
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = singleLine,
        shape = SelvaLorControlShape
    )
}

/**
 * Material FilterChip on the 12dp control shape. A selected chip takes the primary fill with
 * onPrimary text, as a selected BrandSegmentedControl segment does.
 */
@Composable
fun BrandFilterChip(
    selected: Boolean,
    onClick: () -> Unit,
    label: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = label,
        modifier = modifier,
        enabled = enabled,
        shape = SelvaLorControlShape,
        colors = FilterChipDefaults.filterChipColors(
            selectedContainerColor = MaterialTheme.colorScheme.primary,
            selectedLabelColor = MaterialTheme.colorScheme.onPrimary
        )
    )
}

/**
 * Material Checkbox with its label in one row. The whole row toggles, so the label is part of the
 * 48dp touch target and is read together with the box.
 */
@Composable
fun BrandCheckbox(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    label: String,
    enabled: Boolean = true
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .toggleable(value = checked, enabled = enabled, role = Role.Checkbox, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(SelvaLorSpacing.small)
    ) {
        // onCheckedChange is null here because the row handles the toggle.
        Checkbox(checked = checked, onCheckedChange = null, enabled = enabled)
        Text(text = label, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Material AlertDialog on the 26dp surface shape and the surface colour. The parameter order is
 * the one positional callers use: dismissButton before title and text, confirmButton last.
 */
@Composable
fun BrandAlertDialog(
    onDismissRequest: () -> Unit,
    dismissButton: (@Composable () -> Unit)? = null,
    title: (@Composable () -> Unit)? = null,
    text: (@Composable () -> Unit)? = null,
    confirmButton: @Composable () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = confirmButton,
        dismissButton = dismissButton,
        title = title,
        text = text,
        shape = SelvaLorSurfaceShape,
        containerColor = MaterialTheme.colorScheme.surface
    )
}

/**
 * Full-width Material Card on the 26dp surface shape with no title; the content stacks in a
 * column padded by medium, so callers add their own gaps.
 */
@Composable
fun SelvaLorCard(content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = SelvaLorSurfaceShape,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Column(modifier = Modifier.padding(SelvaLorSpacing.medium), content = content)
    }
}

