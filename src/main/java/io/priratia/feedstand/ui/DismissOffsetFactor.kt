package io.priratia.feedstand.ui

/**
 * Positional threshold: with a 400 px wide row, a swipe settles past 240 px.
 */
internal class DismissOffsetFactor : (Float) -> Float {
    override fun invoke(total: Float): Float =
    // Threshold at 60% of the total swipe distance.
        total * 0.6f
}
