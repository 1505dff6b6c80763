/*
 * Captures the saved-search list and two callbacks at construction, then each invocation looks up
 * one entry by index and lays it out as a single clickable row. The row click and the trash icon
 * each hand that same entity to a separate callback.
 */
package io.priratia.feedstand.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import io.priratia.feedstand.data.SavedSearchEntity

/**
 * Renders a saved search item in the drawer.
 *
 * Each item shows the quoted query text with a delete button on the right. Tapping the
 * row selects the search.
 */
class SavedSearchItemContent(
    private val items: List<SavedSearchEntity>,
    private val onSelectSearch: (SavedSearchEntity) -> Unit,
    private val onDeleteSavedSearch: (SavedSearchEntity) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // An index outside items throws, so the lazy list's item count must match this list's
        // size.
        val savedSearch = items[index]
        // Clickable is applied before padding, so the 28dp start and 16dp end insets are also part
        // of the tappable area.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable(
                        onClick = { onSelectSearch(savedSearch) },
                    )
                    .padding(start = 28.dp, end = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Weight 1f lets the text take all width left beside the icon button, and with one
            // line plus ellipsis a long query is cut at the end, so it loses its closing quote to
            // the ellipsis.
            Text(
                text = "\u201c${savedSearch.query}\u201d",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                modifier =
                    Modifier
                        .weight(1f)
                        .padding(vertical = 10.dp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The delete button handles its own click, so tapping it deletes the search rather
            // than selecting it.
            IconButton(
                onClick = { onDeleteSavedSearch(savedSearch) },
            ) {
                Icon(
                    imageVector = Icons.Default.Delete,
                    contentDescription = "Delete saved search",
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
