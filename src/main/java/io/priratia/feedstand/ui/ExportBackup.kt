/*
 * Serializes the database and settings into a backup JSON string and writes it to the document at
 * the given URI, then reports success or the failure message through a Compose state string.
 */
package io.priratia.feedstand.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import io.priratia.feedstand.Settings
import io.priratia.feedstand.data.AppDatabase
import io.priratia.feedstand.data.Backup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportBackup(
    database: AppDatabase,
    settings: Settings,
    context: Context,
    uri: Uri,
    status: MutableState<String>,
) {
    try {
        // Backup.export runs on the caller's dispatcher; only the stream write moves to IO.
        val json = Backup.export(database, settings)
        withContext(Dispatchers.IO) {
            context.contentResolver.openOutputStream(uri)?.use { stream ->
                stream.write(json.toByteArray())
            }
        }
        status.value = "Backup saved."
    } catch (error: Exception) {
        // Falls back to generic text when the exception carries no message.
        status.value = "Couldn't save the backup: ${error.message ?: "unknown error"}"
    }
}
