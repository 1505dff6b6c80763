package io.priratia.feedstand.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import io.priratia.feedstand.data.FeedRepository
import io.priratia.feedstand.feed.Opml
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class OpmlImport(
    private val onImported: () -> Unit,
    private val context: Context,
    private val uri: Uri,
    private val repository: FeedRepository,
    private val state: MutableState<DiscoveryState>,
) {

    suspend operator fun invoke() {
        // null means the file could not be opened or parsed
        val imported = withContext(Dispatchers.IO) {
            // If the stream cannot be opened, the result is null, so this case reaches the same
            // error as a parse failure.
            try {
                context.contentResolver.openInputStream(uri)?.use { stream ->
                    // Any exception from parsing or importing is turned into null rather than
                    // thrown to the caller.
                    repository.importOpml(Opml.import(stream))
                }
            } catch (e: Exception) {
                null
            }
        }
        if (imported == null) {
            state.value = DiscoveryState.Error("Couldn't read that file as OPML.")
        } else {
            // This runs only on success, after withContext has returned to the caller's
            // dispatcher.
            onImported()
        }
    }
}
