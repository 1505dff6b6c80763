/*
 * Draws one row of the feed-management list for the feed at a given index. The row shows an
 * optional favicon, the title, a subtitle made from group name and URL, an optional error line,
 * and three icon buttons. The class itself changes no state. It passes the shared holders
 * `assigning`, `renaming` and `deleting` and its other dependencies into the action objects used
 * as click handlers. `invoke` is an extension on `LazyItemScope`, so it is called from a lazy list
 * item block, with an index into `items`.
 */
package io.priratia.feedstand.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.activity.compose.ManagedActivityResultLauncher
import io.priratia.feedstand.Settings
import io.priratia.feedstand.data.AppDatabase
import io.priratia.feedstand.data.FeedEntity
import kotlinx.coroutines.CoroutineScope
import androidx.compose.material3.SnackbarHostState

class ManageFeedsItemContent(
    private val items: List<FeedEntity>,
    private val assigning: MutableState<FeedEntity?>,
    private val settings: Settings,
    private val scope: CoroutineScope,
    private val database: AppDatabase,
    private val launcher: ManagedActivityResultLauncher<String, Boolean>,
    private val groupNames: Map<Long, String>,
    private val snackbar: SnackbarHostState,
    private val renaming: MutableState<FeedEntity?>,
    private val deleting: MutableState<FeedEntity?>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must come from this same list's size, or the lookup throws.
        val entity = items[index]
        // The whole row is clickable, but the icon buttons below handle taps on themselves with
        // their own handlers.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = AssignFeedAction(entity, assigning))
                .padding(start = 20.dp, top = 12.dp, end = 8.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With favicons off, the text column starts right at the 20dp start padding.
            if (settings.showFavicons) {
                Favicon(entity.siteUrl, 22.dp)
                Spacer(Modifier.width(12.dp))
            }
            // Weight 1 gives the text whatever width the three buttons leave, so long titles are
            // cut with an ellipsis instead of pushing the buttons off screen.
            Column(Modifier.weight(1f)) {
                Text(
                    entity.title,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // `listOfNotNull` drops the group name when `groupId` has no entry in the map. So
                // group "News" gives "News  ·  <url>", and no group gives just the URL with no
                // separator.
                Text(
                    listOfNotNull(
                        groupNames[entity.groupId],
                        entity.url,
                    ).joinToString("  ·  "),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Shown only when the feed has a stored error. It is capped at two lines, with no
                // ellipsis set.
                entity.lastError?.let { error ->
                    Spacer(Modifier.height(2.dp))
                    Text(
                        error,
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.error,
                        maxLines = 2,
                    )
                }
            }
            IconButton(onClick = ToggleWatchAction(entity, scope, database, launcher, settings, snackbar)) {
                // Builds the icon content from the entity, then calls it at once inside the
                // button.
                WatchIconContent(entity)()
            }
            IconButton(onClick = RenameFeedAction(entity, renaming)) { Icon(Icons.Outlined.Edit, "Rename") }
            IconButton(onClick = DeleteFeedAction(settings, entity, scope, snackbar, deleting)) {
                Icon(Icons.Outlined.Delete, "Delete")
            }
        }
        // The horizontal inset matches the row's 20dp start padding.
        HorizontalDivider(
            Modifier.padding(horizontal = 20.dp), color = MaterialTheme.colorScheme.outlineVariant
        )
    }
}
