package io.priratia.feedstand.ui

import androidx.compose.material3.SwipeToDismissBoxState
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.runtime.State
import io.priratia.feedstand.data.ArticleRow
import kotlin.math.abs

/**
 * confirmValueChange for the swipe-to-dismiss boxes. Only a swipe that has
 * travelled at least [minTravelPx] fires the read/star toggle.
 *
 * Always returns false so the box is never dismissed and returns to rest;
 * the toggle is done here instead.
 *
 * The travel check reads the raw drag offset at callback time (stateRef is
 * assigned after the state is constructed, so it's read lazily here).
 * currentArticle holds the row being swiped.
 */
internal class DismissValueChange(
    private val stateRef: Array<SwipeToDismissBoxState?>,
    private val minTravelPx: Float,
    private val onToggleRead: (ArticleRow) -> Unit,
    private val onToggleStar: (ArticleRow) -> Unit,
    private val currentArticle: State<ArticleRow>,
) : (SwipeToDismissBoxValue) -> Boolean {
    /**
     * Called by the box when a swipe would settle on a new value, before any dismissal happens.
     */
    override fun invoke(value: SwipeToDismissBoxValue): Boolean {
        // requireOffset throws IllegalStateException before the first layout; stateRef[0] is null
        // until the state is built, and both count as zero travel.
        val travel = try {
            stateRef[0]?.requireOffset()?.let { abs(it) } ?: 0f
        } catch (e: IllegalStateException) {
            // Offset not initialized yet; treat as no travel.
            0f
        }
        // Comparing the absolute offset lets one threshold serve both swipe directions.
        if (travel >= minTravelPx) {
            when (value) {
                // currentArticle is read here rather than captured, so a recycled row toggles the
                // article it shows now.
                SwipeToDismissBoxValue.StartToEnd -> onToggleRead(currentArticle.value)
                SwipeToDismissBoxValue.EndToStart -> onToggleStar(currentArticle.value)
                SwipeToDismissBoxValue.Settled -> { /* no-op */ }
            }
        }
        // Returning false rejects the change, so the row snaps back and stays in the list.
        return false
    }
}
