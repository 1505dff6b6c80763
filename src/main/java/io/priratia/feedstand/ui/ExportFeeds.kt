package io.priratia.feedstand.ui

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import io.priratia.feedstand.data.FeedEntity
import io.priratia.feedstand.data.FeedRepository
import io.priratia.feedstand.data.GroupEntity
import io.priratia.feedstand.feed.Opml
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Writes the subscriptions out as OPML, skipping the saved-items pseudo-feed. */
internal suspend fun exportFeeds(
    snackbar: SnackbarHostState,
    context: Context,
    uri: Uri,
    feeds: List<FeedEntity>,
    groups: List<GroupEntity>,
) {
    val count = withContext(Dispatchers.IO) {
        // openOutputStream may return null, in which case nothing is written and none counted.
        context.contentResolver.openOutputStream(uri)?.use { out ->
            val subs = feeds.filterNot { it.url == FeedRepository.SAVED_FEED_URL }
            // toByteArray encodes with UTF-8, Kotlin's default charset.
            out.write(Opml.export(subs, groups).toByteArray())
            subs.size
        } ?: 0
    }
    snackbar.showSnackbar("Exported $count feeds")
}
