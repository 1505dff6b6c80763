package io.priratia.feedstand.ui

import androidx.compose.ui.graphics.Color

/** The colors of the reading surface. */
data class ReaderPalette(
    val background: Color,
    val text: Color,
    val muted: Color,
    val link: Color,
    val codeBackground: Color,
    val rule: Color,
)
