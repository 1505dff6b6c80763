/*
 * Defines two bundled font families and applies them in two ways. One is an app-wide Material 3
 * typography that keeps the default metrics but swaps family and weight. The other is a composable
 * that builds the reader's body, quote, code, caption and heading styles from a ReaderStyle and a
 * ReaderPalette. All reader styles scale from one base size, so fontScale resizes them together,
 * while the app typography ignores reader preferences.
 */
package io.priratia.feedstand.ui

import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.Hyphens
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

import io.priratia.feedstand.R
import io.priratia.feedstand.ReaderFont
import io.priratia.feedstand.ReaderStyle

// Embed Source Serif 4 + Source Sans 3 via Compose resources.
// Files expected at res/font/source_serif4_*.ttf and res/font/source_sans3_*.ttf.

val SourceSerif = FontFamily(
    Font(R.font.source_serif4_regular, FontWeight.Normal),
    Font(R.font.source_serif4_italic, FontWeight.Normal, FontStyle.Italic),
    Font(R.font.source_serif4_semibold, FontWeight.SemiBold),
    Font(R.font.source_serif4_bold, FontWeight.Bold),
)

val SourceSans = FontFamily(
    Font(R.font.source_sans3_regular, FontWeight.Normal),
    Font(R.font.source_sans3_medium, FontWeight.Medium),
    Font(R.font.source_sans3_semibold, FontWeight.SemiBold),
)

/**
 * Each entry below copies one of these defaults, so sizes, line heights and letter spacing stay at
 * Material values and only family or weight change.
 */
private val Base = Typography()

/**
 * Large and medium titles use the serif at SemiBold, but small titles switch to the sans; body and
 * label roles use the sans, with labels at Medium.
 */
val FeedstandTypography = Typography(
    displayLarge = Base.displayLarge.copy(fontFamily = SourceSerif),
    displayMedium = Base.displayMedium.copy(fontFamily = SourceSerif),
    displaySmall = Base.displaySmall.copy(fontFamily = SourceSerif),
    headlineLarge = Base.headlineLarge.copy(fontFamily = SourceSerif),
    headlineMedium = Base.headlineMedium.copy(fontFamily = SourceSerif),
    headlineSmall = Base.headlineSmall.copy(fontFamily = SourceSerif),
    titleLarge = Base.titleLarge.copy(fontFamily = SourceSerif, fontWeight = FontWeight.SemiBold),
    titleMedium = Base.titleMedium.copy(fontFamily = SourceSerif, fontWeight = FontWeight.SemiBold),
    titleSmall = Base.titleSmall.copy(fontFamily = SourceSans, fontWeight = FontWeight.SemiBold),
    bodyLarge = Base.bodyLarge.copy(fontFamily = SourceSans),
    bodyMedium = Base.bodyMedium.copy(fontFamily = SourceSans),
    bodySmall = Base.bodySmall.copy(fontFamily = SourceSans),
    labelLarge = Base.labelLarge.copy(fontFamily = SourceSans, fontWeight = FontWeight.Medium),
    labelMedium = Base.labelMedium.copy(fontFamily = SourceSans, fontWeight = FontWeight.Medium),
    labelSmall = Base.labelSmall.copy(fontFamily = SourceSans, fontWeight = FontWeight.Medium),
)

// Reader text styles derived from the user's reader preferences; recomputed
// whenever the style or the palette changes.
@Composable
fun rememberReaderTextStyles(style: ReaderStyle, palette: ReaderPalette): ReaderTextStyles {
    return remember(style, palette) {
        // Any font value other than SERIF falls back to the sans family.
        val family = if (style.font == ReaderFont.SERIF) SourceSerif else SourceSans
        // With fontScale 1.2 the body is 21.6sp, and with lineHeightMult 1.5 its lines are 32.4sp.
        val baseSize = 18f * style.fontScale
        val body = TextStyle(
            fontFamily = family,
            fontSize = baseSize.sp,
            lineHeight = (baseSize * style.lineHeightMult).sp,
            textAlign = if (style.justify) TextAlign.Justify else TextAlign.Start,
            hyphens = Hyphens.Auto,
            lineBreak = LineBreak.Paragraph,
            color = palette.text,
        )
        // Quotes inherit the body's size, alignment and hyphenation and differ only in color and
        // italics.
        val quote = body.copy(color = palette.muted, fontStyle = FontStyle.Italic)
        // Code uses a fixed 1.5 line multiple and no justification, so lineHeightMult and justify
        // don't reach it; at fontScale 1 it is 15.3sp on 22.95sp lines.
        val codeSize = baseSize * 0.85f
        val code = TextStyle(
            fontFamily = FontFamily.Monospace,
            fontSize = codeSize.sp,
            lineHeight = (codeSize * 1.5f).sp,
            lineBreak = LineBreak.Paragraph,
            color = palette.text,
        )
        // Captions use the sans whatever the reader font is; at fontScale 1 they are 14.04sp on
        // about 19.66sp lines.
        val captionSize = baseSize * 0.78f
        val caption = TextStyle(
            fontFamily = SourceSans,
            fontSize = captionSize.sp,
            lineHeight = (captionSize * 1.4f).sp,
            letterSpacing = 0.3.sp,
            color = palette.muted,
        )

        // H1..H6 sizes, scaled by the user's font scale
        val headingScales = listOf(28f, 24f, 21f, 19f, 17f, 17f).map { it * (style.fontScale) }
        val headingFamily = SourceSerif
        // This style carries no size; the headingScales list, where H5 and H6 share 17, is passed
        // alongside it.
        val heading = TextStyle(
            fontFamily = headingFamily,
            fontWeight = FontWeight.SemiBold,
            color = palette.text,
        )
        ReaderTextStyles(
            body,
            quote,
            code,
            caption,
            headingScales,
            heading,
        )
    }
}
