/*
 * Chooses the app's colours from the colour-scheme setting in LocalSettings and the system dark
 * mode. FeedstandTheme builds a Material ColorScheme: a brand light or dark base, a mono copy for
 * BLACK, or a base copy with an Accent's primary and container roles swapped in.
 * resolveReaderPalette picks one of three reader palettes from a ReaderTheme and then changes only
 * its link colour to suit the scheme. Both go through accentFor to map a scheme to an optional
 * Accent. Both read composition locals, so they must be called during composition.
 */
package io.priratia.feedstand.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import io.priratia.feedstand.ColourScheme
import io.priratia.feedstand.LocalSettings
import io.priratia.feedstand.ReaderTheme

/**
 * The azure steps set the brand link colour per palette (400 light, 500 sepia, 100 dark). Steps
 * 100 and 400 are also the primary colour in DarkColors and LightColors.
 */
internal val Azure100 = Color(0xFF00AADD)

internal val Azure200 = Color(0xFF0096C7)

internal val Azure300 = Color(0xFF0083B2)

internal val Azure400 = Color(0xFF00709D)

internal val Azure500 = Color(0xFF005E88)

/**
 * Colours for each reader theme. The fourth colour is the link colour,
 * taken from the azure steps.
 */
internal val LightPalette = ReaderPalette(
    Color(0xFFFFFDF8),
    Color(0xFF1C1B18),
    Color(0xFF6E6A61),
    Azure400,
    Color(0xFFF1EEE6),
    Color(0xFFE4E0D6),
)

/**
 * resolveReaderPalette tells this palette apart by reference identity, so accent link lookup only
 * works on this exact instance and not on a copy.
 */
internal val SepiaPalette = ReaderPalette(
    Color(0xFFF5ECDA),
    Color(0xFF453729),
    Color(0xFF7E6E58),
    Azure500,
    Color(0xFFEADFC8),
    Color(0xFFDCCFB4),
)

internal val DarkPalette = ReaderPalette(
    Color(0xFF15130F),
    Color(0xFFE6E1D8),
    Color(0xFF9A948A),
    Azure100,
    Color(0xFF23201B),
    Color(0xFF2E2A24),
)

/**
 * An Accent holds primary and container pairs for each mode, read by FeedstandTheme. It also holds
 * one link colour per reader palette, read by resolveReaderPalette.
 */
private val OrangeAccent = Accent(
    lightPrimary = Color(0xFFC2410C),
    lightOnPrimary = Color(0xFFFFFFFF),
    lightContainer = Color(0xFFFFE0CC),
    lightOnContainer = Color(0xFF7C2D12),
    lightLink = Color(0xFFC2410C),
    darkPrimary = Color(0xFFFF8A50),
    darkOnPrimary = Color(0xFF4A1C05),
    darkContainer = Color(0xFF8A3A0D),
    darkOnContainer = Color(0xFFFFD9C2),
    darkLink = Color(0xFFFF8A50),
    sepiaLink = Color(0xFF9A3412),
)

private val PrideAccent = Accent(
    lightPrimary = Color(0xFF732982),
    lightOnPrimary = Color(0xFFFFFFFF),
    lightContainer = Color(0xFFF1D8F7),
    lightOnContainer = Color(0xFF4A1355),
    lightLink = Color(0xFF732982),
    darkPrimary = Color(0xFFD69BE4),
    darkOnPrimary = Color(0xFF45104F),
    darkContainer = Color(0xFF5B2069),
    darkOnContainer = Color(0xFFF1D8F7),
    darkLink = Color(0xFFD69BE4),
    sepiaLink = Color(0xFF5B2C6F),
)

/**
 * Roles not listed here keep the lightColorScheme defaults. Surface and background use the same
 * value as LightPalette's first colour.
 */
private val LightColors = lightColorScheme(
    primary = Azure400,
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFFD5EDF7),
    onPrimaryContainer = Color(0xFF00405C),
    secondaryContainer = Color(0xFFD5EDF7),
    onSecondaryContainer = Color(0xFF00405C),
    surface = Color(0xFFFFFDF8),
    background = Color(0xFFFFFDF8),
    surfaceVariant = Color(0xFFF1EEE6),
    surfaceContainer = Color(0xFFF7F4EC),
    surfaceContainerLow = Color(0xFFFBF9F2),
    surfaceContainerHigh = Color(0xFFF1EEE6),
    outline = Color(0xFF9A948A),
    outlineVariant = Color(0xFFE4E0D6),
    error = Color(0xFFB3261E),
    onSurface = Color(0xFF1C1B18),
    onBackground = Color(0xFF1C1B18),
    onSurfaceVariant = Color(0xFF6E6A61),
)

private val DarkColors = darkColorScheme(
    primary = Azure100,
    onPrimary = Color(0xFF00364D),
    primaryContainer = Color(0xFF00516F),
    onPrimaryContainer = Color(0xFFBFE8F7),
    secondaryContainer = Color(0xFF00394F),
    onSecondaryContainer = Color(0xFFBFE8F7),
    surface = Color(0xFF15130F),
    background = Color(0xFF15130F),
    surfaceVariant = Color(0xFF23201B),
    surfaceContainer = Color(0xFF1B1813),
    surfaceContainerLow = Color(0xFF181510),
    surfaceContainerHigh = Color(0xFF23201B),
    outline = Color(0xFF6E6A61),
    outlineVariant = Color(0xFF2E2A24),
    error = Color(0xFFF2B8B5),
    onSurface = Color(0xFFE6E1D8),
    onBackground = Color(0xFFE6E1D8),
    onSurfaceVariant = Color(0xFF9A948A),
)

/**
 * Copies the base scheme and replaces only the primary and container roles with the base text and
 * surface values, so every surface role matches LightColors.
 */
private val LightMonoColors = LightColors.copy(
    primary = Color(0xFF1C1B18),
    onPrimary = Color(0xFFFFFDF8),
    primaryContainer = Color(0xFFE4E0D6),
    onPrimaryContainer = Color(0xFF1C1B18),
    secondaryContainer = Color(0xFFF1EEE6),
    onSecondaryContainer = Color(0xFF1C1B18),
)

private val DarkMonoColors = DarkColors.copy(
    primary = Color(0xFFE6E1D8),
    onPrimary = Color(0xFF15130F),
    primaryContainer = Color(0xFF2E2A24),
    onPrimaryContainer = Color(0xFFE6E1D8),
    secondaryContainer = Color(0xFF23201B),
    onSecondaryContainer = Color(0xFFE6E1D8),
)

/**
 * Resolve the reader palette for [theme] and the current colour scheme:
 * SYSTEM follows the OS appearance, BLACK draws links in the text colour,
 * and an accent scheme swaps in its link colour for the resolved palette.
 */
@Composable
fun resolveReaderPalette(theme: ReaderTheme): ReaderPalette {
    val palette =
        when (theme) {
            ReaderTheme.LIGHT -> LightPalette
            ReaderTheme.SEPIA -> SepiaPalette
            ReaderTheme.DARK -> DarkPalette
            // SYSTEM only ever resolves to the dark or light palette, never sepia.
            ReaderTheme.SYSTEM -> if (isSystemInDarkTheme()) DarkPalette else LightPalette
        }
    val colourScheme = LocalSettings.current.colourScheme
    // For example, LIGHT with BLACK returns LightPalette with its link set to LightPalette.text.
    if (colourScheme == ColourScheme.BLACK) return palette.copy(link = palette.text)
    // FEEDSTAND also takes this return and keeps the palette's own azure link.
    val accent = accentFor(colourScheme) ?: return palette
    val link =
        when {
            // For example, SEPIA with ORANGE gives OrangeAccent.sepiaLink. LightPalette falls
            // through to the light link.
            palette === SepiaPalette -> accent.sepiaLink
            palette === DarkPalette -> accent.darkLink
            else -> accent.lightLink
        }
    return palette.copy(link = link)
}

@Composable
fun FeedstandTheme(content: @Composable () -> Unit) {
    val colourScheme = LocalSettings.current.colourScheme
    // The chrome follows only the system mode, never the ReaderTheme, so a sepia reader still sits
    // inside light or dark Material colours.
    val dark = isSystemInDarkTheme()
    val colors: ColorScheme =
        when (colourScheme) {
            ColourScheme.FEEDSTAND -> if (dark) DarkColors else LightColors
            ColourScheme.BLACK -> if (dark) DarkMonoColors else LightMonoColors
            else -> {
                val accent = accentFor(colourScheme)
                if (accent == null) {
                    if (dark) DarkColors else LightColors
                } else if (dark) {
                    // The secondary container roles reuse the accent's container pair, so both
                    // container roles look the same under an accent.
                    DarkColors.copy(
                        primary = accent.darkPrimary,
                        onPrimary = accent.darkOnPrimary,
                        primaryContainer = accent.darkContainer,
                        onPrimaryContainer = accent.darkOnContainer,
                        secondaryContainer = accent.darkContainer,
                        onSecondaryContainer = accent.darkOnContainer,
                    )
                } else {
                    LightColors.copy(
                        primary = accent.lightPrimary,
                        onPrimary = accent.lightOnPrimary,
                        primaryContainer = accent.lightContainer,
                        onPrimaryContainer = accent.lightOnContainer,
                        secondaryContainer = accent.lightContainer,
                        onSecondaryContainer = accent.lightOnContainer,
                    )
                }
            }
        }

    MaterialTheme(
        colorScheme = colors,
        typography = FeedstandTypography,
        content = content,
    )
}

/**
 * The custom accent for [scheme], or null when the scheme carries no
 * custom accent (the brand azure steps).
 */
private fun accentFor(scheme: ColourScheme): Accent? = when (scheme) {
    // These two schemes build their colours without an Accent: the azure base, or the mono copies
    // and the text-coloured link.
    ColourScheme.FEEDSTAND, ColourScheme.BLACK -> null
    ColourScheme.ORANGE -> OrangeAccent
    ColourScheme.PRIDE -> PrideAccent
}
