/*
 * Draws the feed at a given list index as a non-indented drawer item, passing along the unread
 * counts, article filter and selection callback it was built with; the index must lie within the
 * list.
 */
package io.priratia.feedstand.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import io.priratia.feedstand.data.FeedEntity

class FeedItemContent(
    private val items: List<FeedEntity>,
    private val unreadCounts: Map<Long, Int>,
    private val filter: ArticleFilter,
    private val onSelect: (FeedEntity?) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val feed = items[index]
        FeedDrawerItem(feed, unreadCounts, filter, onSelect, indented = false)
    }
}
