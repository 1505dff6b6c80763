package io.priratia.feedstand

/**
 * Display preferences for the article reader. Defaults: serif, full scale, 1.6 line height,
 * medium content width, no justification, system theme.
 */
data class ReaderStyle(
    val font: ReaderFont = ReaderFont.SERIF,
    val fontScale: Float = 1.0f,
    val lineHeightMult: Float = 1.6f,
    val contentWidth: ContentWidth = ContentWidth.MEDIUM,
    val justify: Boolean = false,
    val theme: ReaderTheme = ReaderTheme.SYSTEM,
)
