package io.priratia.feedstand.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import io.priratia.feedstand.data.FeedEntity

internal class UngroupedDrawerItem(
    private val ungrouped: List<FeedEntity>,
    private val filter: ArticleFilter,
    private val onSelect: (ArticleFilter) -> Unit,
    private val unreadCounts: Map<Long, Int>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Feeds absent from the map add zero; an empty list gives 0.
        val unread = ungrouped.sumOf { unreadCounts[it.id] ?: 0 }
        // Choosing this section sets ungrouped and unread-only only, clearing any group or feed
        // selection.
        DrawerSectionHeader(
            title = "Ungrouped",
            unreadCount = unread,
            selected = filter.ungrouped,
            onClick = remember(onSelect, filter) {
                { onSelect(ArticleFilter(unreadOnly = filter.unreadOnly, ungrouped = true)) }
            },
        )
    }
}
