package io.priratia.feedstand.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

/**
 * Text styles used inside the article reading pane. Headings share
 * [headingBase] and take their size from [headingSizes].
 */
data class ReaderTextStyles(
    val body: TextStyle,
    val quote: TextStyle,
    val code: TextStyle,
    val caption: TextStyle,
    /** Heading font sizes in sp, indexed from level 1; out-of-range levels are clamped. */
    private val headingSizes: List<Float>,
    private val headingBase: TextStyle,
) {
    /**
     * Levels below 1 use the first size and levels past the end use the last, so heading(0) and
     * heading(9) never throw; an empty size list still throws.
     */
    fun heading(level: Int): TextStyle {
        val size = headingSizes[(level - 1).coerceIn(0, headingSizes.size - 1)]
        // Line height is 1.15 times the size, so a 20 sp heading gets 23 sp.
        return headingBase.copy(fontSize = size.sp, lineHeight = (size * 1.15f).sp)
    }
}
