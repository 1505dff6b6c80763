package io.priratia.feedstand.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Selected only when no feed is chosen and the starred view is off; picking it keeps the
 * unread-only setting but clears every other criterion.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal class AllArticlesDrawerItem(
    private val filter: ArticleFilter,
    private val onSelect: (ArticleFilter) -> Unit,
    private val totalUnread: Int,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        NavigationDrawerItem(
            label = { Text("All articles") },
            selected = filter.feedId == null && !filter.starredOnly,
            onClick = remember(onSelect, filter) {
                { onSelect(ArticleFilter(unreadOnly = filter.unreadOnly)) }
            },
            modifier = Modifier.padding(horizontal = 12.dp),
            badge = { AllArticlesBadge(totalUnread) },
        )
    }
}
