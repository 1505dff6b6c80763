/*
 * Chooses the row layout for a list entry from the style's density and draws it over the theme
 * background, giving every variant the same row, feed titles, style and open-article callback.
 */
package io.priratia.feedstand.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import io.priratia.feedstand.ListDensity
import io.priratia.feedstand.ListStyle
import io.priratia.feedstand.data.ArticleRow

/**
 * Foreground of a swipeable row: an opaque box holding the row layout that
 * matches the style's density.
 */
@Composable
internal fun ArticleRowContent(
    style: ListStyle,
    row: ArticleRow,
    feedTitles: Map<Long, String>,
    onOpenArticle: (Long) -> Unit,
) {
    // The theme background fill is what makes this box opaque, so anything drawn beneath the row
    // stays covered.
    Box(Modifier.background(MaterialTheme.colorScheme.background)) {
        // Each density maps to exactly one layout, so a new density needs its own branch here.
        when (style.density) {
            ListDensity.COMPACT -> CompactRow(row, feedTitles, style, onOpenArticle)
            ListDensity.COMFORTABLE -> ComfortableRow(row, feedTitles, style, onOpenArticle)
            ListDensity.CARDS -> CardRow(row, feedTitles, style, onOpenArticle)
        }
    }
}
