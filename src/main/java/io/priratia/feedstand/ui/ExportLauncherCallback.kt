package io.priratia.feedstand.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import io.priratia.feedstand.Settings
import io.priratia.feedstand.data.AppDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Result callback of the backup export launcher: writes the backup to the chosen document.
internal fun exportLauncherCallback(
    scope: CoroutineScope,
    database: AppDatabase,
    settings: Settings,
    context: Context,
    status: MutableState<String>,
): (Uri?) -> Unit = { uri ->
    if (uri != null) {
        // A null uri means the picker was cancelled, so nothing is written and the status is left
        // unchanged.
        scope.launch { exportBackup(database, settings, context, uri, status) }
    }
}
