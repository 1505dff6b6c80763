/*
 * Icon showing whether a feed is watched for new posts, chosen on each composition from its
 * notifyNew flag.
 */
package io.priratia.feedstand.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.outlined.Notifications as OutlinedNotifications
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import io.priratia.feedstand.data.FeedEntity

internal class WatchIconContent(
    private val feed: FeedEntity,
) {
    @Composable
    operator fun invoke() {
        // When notifyNew is true the icon is filled, tinted primary and labelled "Stop watching".
        // When it is false the icon is outlined, tinted onSurfaceVariant and labelled "Watch for
        // new posts". The label names the change, not the current state.
        Icon(
            imageVector = if (feed.notifyNew) Icons.Filled.Notifications else Icons.Outlined.OutlinedNotifications,
            contentDescription = if (feed.notifyNew) "Stop watching" else "Watch for new posts",
            tint = if (feed.notifyNew) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
        )
    }
}
