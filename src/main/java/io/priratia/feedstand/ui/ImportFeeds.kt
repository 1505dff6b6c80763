package io.priratia.feedstand.ui

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import io.priratia.feedstand.data.FeedRepository
import io.priratia.feedstand.feed.Opml
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Subscribes to every feed in an OPML file, then refreshes all feeds
 * if any new ones were added.
 */
internal suspend fun importFeeds(
    snackbar: SnackbarHostState,
    context: Context,
    uri: Uri,
    repository: FeedRepository,
) {
    val added = withContext(Dispatchers.IO) {
        // A file that can't be opened, a null stream and a parse exception all produce null,
        // which is reported as an unreadable file rather than thrown.
        val parsed = try {
            context.contentResolver.openInputStream(uri)?.use { input -> Opml.import(input) }
        } catch (e: Exception) {
            null
        } ?: return@withContext null
        // The result is used as the count of newly added feeds.
        repository.importOpml(parsed)
    }
    if (added == null) {
        snackbar.showSnackbar("Couldn't read that file as OPML")
        return
    }
    snackbar.showSnackbar(
        if (added == 0) "No new feeds found" else "Imported $added feeds — refreshing",
    )
    // showSnackbar suspends until the message is dismissed or times out, so the refresh starts
    // only after that.
    if (added > 0) {
        withContext(Dispatchers.IO) { repository.refreshAll() }
    }
}
