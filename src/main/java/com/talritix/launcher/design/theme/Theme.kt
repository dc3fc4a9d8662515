/*
 * Sets up the app theme: a variable Inter font family, a Material 3 typography scale built from
 * it, and a light and a dark set of colours. IFoldTheme picks dark or light from the appearance
 * mode, builds IFoldColors with colorsFor, and fills a few Material colour-scheme roles from the
 * same values. It then nests three providers around the content: the custom colours,
 * MaterialTheme, and a press indication. Code below IFoldTheme can read the custom tokens through
 * LocalIFoldColors and the rest through MaterialTheme.
 */
package com.talritix.launcher.design.theme

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.talritix.launcher.R
import com.talritix.launcher.design.components.IosPressIndication

/** Static composition local for non-Material iOS tokens. */
val LocalIFoldColors = staticCompositionLocalOf<IFoldColors> {
    // Reading LocalIFoldColors with no provider above it throws, so any composable that reads it
    // must sit inside IFoldTheme. Because the local is static, a new value recomposes the whole
    // provided subtree.
    error("No IFoldColors")
}

/**
 * All four entries point to the same font resource; each one sets the variable weight axis to
 * match its FontWeight, so one file serves 400 to 700.
 */
val IFoldFont = FontFamily(
    Font(R.font.inter, FontWeight.Normal, variationSettings = FontVariation.Settings(FontVariation.weight(400))),
    Font(R.font.inter, FontWeight.Medium, variationSettings = FontVariation.Settings(FontVariation.weight(500))),
    Font(R.font.inter, FontWeight.SemiBold, variationSettings = FontVariation.Settings(FontVariation.weight(600))),
    Font(R.font.inter, FontWeight.Bold, variationSettings = FontVariation.Settings(FontVariation.weight(700))),
)

/**
 * Letter spacing and line height are given in sp. When lineHeight is null, it is 1.25 times the
 * size, cut to a whole number: size 17 gives 21.25, so 21sp.
 */
private fun style(
    size: Int, weight: FontWeight, tracking: Float, lineHeight: Int? = null
) = TextStyle(
    fontSize = size.sp,
    fontWeight = weight,
    fontFamily = IFoldFont,
    letterSpacing = tracking.sp,
    lineHeight = (lineHeight ?: (size * 1.25).toInt()).sp,
    platformStyle = PlatformTextStyle(includeFontPadding = false),
)

/**
 * Negative tracking tightens the larger sizes. displaySmall repeats displayMedium, and
 * headlineSmall repeats headlineMedium, so each pair renders the same.
 */
val IFoldTypography = Typography(
    displayLarge = style(34, FontWeight.Bold, -0.4f, 41),         // Large Title
    displayMedium = style(28, FontWeight.Bold, -0.3f, 34),         // Title 1
    displaySmall = style(28, FontWeight.Bold, -0.3f, 34),
    headlineLarge = style(22, FontWeight.Bold, -0.2f, 28),         // Title 2
    headlineMedium = style(20, FontWeight.SemiBold, -0.2f, 25),    // Title 3
    headlineSmall = style(20, FontWeight.SemiBold, -0.2f, 25),
    titleLarge = style(17, FontWeight.SemiBold, -0.2f, 22),        // Headline
    titleMedium = style(16, FontWeight.Medium, -0.1f, 21),         // Callout
    titleSmall = style(15, FontWeight.SemiBold, -0.1f, 20),        // Subhead
    bodyLarge = style(17, FontWeight.Normal, -0.2f, 22),           // Body
    bodyMedium = style(15, FontWeight.Normal, -0.1f, 20),          // Subhead
    bodySmall = style(13, FontWeight.Normal, 0f, 18),              // Footnote
    labelLarge = style(13, FontWeight.SemiBold, 0f, 16),           // Caps
    labelMedium = style(12, FontWeight.Medium, 0f, 16),            // Caption
    labelSmall = style(11, FontWeight.Medium, 0f, 13),             // Icon label
)

/**
 * Label, secondary label and glass tint and rim change with dark mode; tint is passed through unchanged.
 */
private fun colorsFor(dark: Boolean, tint: Color) = IFoldColors(
    isDark = dark,
    tint = tint,
    label = if (dark) Color.White else IosColors.LabelDark,
    labelSecondary = if (dark) Color(0x99EBEBF5) else Color(0x993C3C43),
    groupedBackground = if (dark) IosColors.GroupedBackgroundDark else IosColors.GroupedBackgroundLight,
    groupedCell = if (dark) IosColors.GroupedCellDark else IosColors.GroupedCellLight,
    separator = if (dark) IosColors.SeparatorDark else IosColors.SeparatorLight,
    glassTint = if (dark) Color(0x381C1C28) else Color(0x47FFFFFF),
    glassRim = if (dark) Color(0x40FFFFFF) else Color(0x66FFFFFF),
)

/**
 * appearance defaults to following the system setting, and tint defaults to IosColors.Blue.
 */
@Composable
fun IFoldTheme(
    appearance: AppearanceMode = AppearanceMode.System,
    tint: Color = IosColors.Blue,
    content: @Composable () -> Unit,
) {
    // The when covers every AppearanceMode. Only System reads the device setting, so it is the
    // only case that changes when the system theme flips.
    val dark = when (appearance) {
        AppearanceMode.Dark -> true
        AppearanceMode.Light -> false
        AppearanceMode.System -> isSystemInDarkTheme()
    }
    // The colour set is rebuilt on every recomposition from just two inputs: dark and tint.
    val c = colorsFor(dark, tint)
    // Both branches fill only primary, background, surface, onBackground and onSurface from c.
    // Every other role keeps the Material default for its light or dark scheme.
    val scheme = if (dark) darkColorScheme(
        primary = tint,
        background = c.groupedBackground,
        surface = c.groupedCell,
        onBackground = c.label,
        onSurface = c.label,
    ) else lightColorScheme(
        primary = tint,
        background = c.groupedBackground,
        surface = c.groupedCell,
        onBackground = c.label,
        onSurface = c.label,
    )
    // LocalIFoldColors is provided outside MaterialTheme, so both the content and the indication
    // below can read the same colour set.
    CompositionLocalProvider(LocalIFoldColors provides c) {
        // The indication is provided inside MaterialTheme because MaterialTheme supplies its own
        // LocalIndication. Provided outside, it would be overridden. The overlay alpha is 0.10 in
        // dark mode and 0.06 in light mode.
        MaterialTheme(colorScheme = scheme, typography = IFoldTypography) {
            // Global press feedback: a faint label-coloured overlay (lighter in light mode)
            // together with the theme tint.
            CompositionLocalProvider(
                LocalIndication provides IosPressIndication(
                    c.label.copy(alpha = if (dark) 0.10f else 0.06f),
                    c.tint,
                ),
                content = content,
            )
        }
    }
}
