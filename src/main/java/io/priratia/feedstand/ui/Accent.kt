package io.priratia.feedstand.ui

import androidx.compose.ui.graphics.Color

/** An accent palette: one color's role tokens in both light and dark flavors. */
internal data class Accent(
    val lightPrimary: Color,
    val lightOnPrimary: Color,
    val lightContainer: Color,
    val lightOnContainer: Color,
    val darkPrimary: Color,
    val darkOnPrimary: Color,
    val darkContainer: Color,
    val darkOnContainer: Color,
    /** Link text tint for the light reader theme. */
    val lightLink: Color,
    /** Link text tint for the dark reader theme. */
    val darkLink: Color,
    /** Link text tint for the sepia reader theme. */
    val sepiaLink: Color,
)
