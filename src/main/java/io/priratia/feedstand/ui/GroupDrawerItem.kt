package io.priratia.feedstand.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import io.priratia.feedstand.data.FeedEntity
import io.priratia.feedstand.data.GroupEntity

internal class GroupDrawerItem(
    private val group: GroupEntity,
    private val members: List<FeedEntity>,
    private val filter: ArticleFilter,
    private val onSelect: (ArticleFilter) -> Unit,
    private val unreadCounts: Map<Long, Int>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Feeds missing from unreadCounts count as zero, so an empty group shows 0.
        val unread = members.sumOf { unreadCounts[it.id] ?: 0 }
        // Selection follows groupId alone; choosing the group keeps unread-only and drops other
        // criteria.
        DrawerSectionHeader(
            title = group.name,
            unreadCount = unread,
            selected = filter.groupId == group.id,
            onClick = remember(onSelect, group, filter) {
                { onSelect(ArticleFilter(unreadOnly = filter.unreadOnly, groupId = group.id)) }
            },
        )
    }
}
