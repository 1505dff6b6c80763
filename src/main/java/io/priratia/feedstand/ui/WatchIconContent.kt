package io.priratia.feedstand.ui

import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.outlined.Notifications as OutlinedNotifications

/**
 * Bell icon. It is filled and primary-coloured while the feed notifies on new posts, and outlined
 * and muted otherwise.
 */
internal class WatchIconContent(
    private val feed: io.priratia.feedstand.data.FeedEntity,
) {
    @androidx.compose.runtime.Composable
    operator fun invoke() {
        val vector = if (feed.notifyNew) androidx.compose.material.icons.Icons.Filled.Notifications else androidx.compose.material.icons.Icons.Outlined.OutlinedNotifications
        androidx.compose.material3.Icon(
            imageVector = vector,
            contentDescription = if (feed.notifyNew) "Stop watching" else "Watch for new posts",
            tint = if (feed.notifyNew) {
                androidx.compose.material3.MaterialTheme.colorScheme.primary
            } else {
                androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant
            },
        )
    }
}
