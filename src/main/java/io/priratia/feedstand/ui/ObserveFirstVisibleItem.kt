package io.priratia.feedstand.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow
import io.priratia.feedstand.data.ArticleRow

/**
 * Follows the list's first visible item index (emitted only when the top
 * item changes, not on every scroll offset) and hands each new index to a
 * collector that works on [articles] with [onToggleRead].
 */
internal suspend fun observeFirstVisibleItem(
    listState: LazyListState,
    articles: List<ArticleRow>,
    onToggleRead: (ArticleRow) -> Unit,
) {
    // snapshotFlow only emits when the read index differs from the last one, so the collector sees
    // each top item once per change; collection suspends until the calling scope is cancelled.
    snapshotFlow { listState.firstVisibleItemIndex }
        .collect(ArticleReadCollector(articles, onToggleRead))
}
