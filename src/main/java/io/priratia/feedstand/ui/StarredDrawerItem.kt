package io.priratia.feedstand.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class StarredDrawerItem(
    private val filter: ArticleFilter,
    private val onSelect: (ArticleFilter) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Highlighted with the primary color only while the starred view is active; otherwise it
        // uses the muted surface color.
        val color =
            if (filter.starredOnly) MaterialTheme.colorScheme.primary
            else MaterialTheme.colorScheme.onSurfaceVariant
        Text(
            text = "Starred",
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    onClick = remember(onSelect, filter) {
                        { onSelect(ArticleFilter(starredOnly = true, unreadOnly = filter.unreadOnly)) }
                    },
                )
                .padding(start = 28.dp, end = 28.dp, top = 10.dp, bottom = 10.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = color,
        )
    }
}
