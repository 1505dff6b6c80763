/*
 * Reads a backup document from a URI, restores it into the database and settings, reapplies the
 * restored refresh schedule and app icon, and starts a background refresh of all feeds. The result
 * counts or the error text end up in a Compose state string.
 */
package io.priratia.feedstand.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import io.priratia.feedstand.Settings
import io.priratia.feedstand.data.AppDatabase
import io.priratia.feedstand.data.Backup
import io.priratia.feedstand.data.FeedRepository
import io.priratia.feedstand.work.RefreshWorker
import java.io.InputStream
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun restoreBackup(
    database: AppDatabase,
    settings: Settings,
    scope: CoroutineScope,
    context: Context,
    uri: Uri,
    repository: FeedRepository,
    status: MutableState<String>,
) {
    try {
        // If no stream opens, the block yields null and the elvis throws an IllegalStateException,
        // which the general catch below reports.
        val json = withContext(Dispatchers.IO) {
            context.contentResolver.openInputStream(uri)
                ?.use(InputStream::readBytes)
                ?.decodeToString()
        } ?: error("Couldn't read the file")
        val summary = Backup.restore(database, settings, json)
        // The restored interval and app icon only take effect once scheduled and applied.
        RefreshWorker.schedule(context, settings.refreshInterval)
        // A missing or unknown icon key falls back to AppIcon.DEFAULT.
        applyAppIcon(context, AppIcon.entries.firstOrNull { it.key == settings.appIcon } ?: AppIcon.DEFAULT)
        // Refresh the restored feeds in the background without waiting for it.
        scope.launch { repository.refreshAll() }
        status.value =
            "Restored: ${summary.feeds} new feeds, ${summary.starred} starred " +
                "articles, state applied to ${summary.stateApplied} articles. " +
                "Refreshing\u2026"
    } catch (error: CancellationException) {
        // Rethrown so cancellation still propagates instead of being shown as a restore error.
        throw error
    } catch (error: Exception) {
        status.value = "Couldn't restore: ${error.message ?: "not a Feedstand backup"}"
    }
}
