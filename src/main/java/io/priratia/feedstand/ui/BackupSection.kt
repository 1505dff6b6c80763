package io.priratia.feedstand.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import io.priratia.feedstand.Settings
import io.priratia.feedstand.data.AppDatabase
import io.priratia.feedstand.data.FeedRepository
import kotlinx.coroutines.launch

/** Save the feeds, groups, rules, starred articles and settings to a file, or merge one back in. */
@Composable
fun BackupSection(settings: Settings, repository: FeedRepository, db: AppDatabase) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val status = remember { mutableStateOf("") }
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json"),
        exportLauncherCallback(scope, db, settings, context, status),
    )
    val restoreLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        // A cancelled picker gives null and leaves everything as it was.
        if (uri != null) scope.launch { restoreBackup(db, settings, scope, context, uri, repository, status) }
    }
    Column(Modifier.padding(horizontal = 16.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { exportLauncher.launch("feedstand-backup.json") }) { Text("Save backup") }
            OutlinedButton(onClick = {
                restoreLauncher.launch(arrayOf("application/json", "text/plain", "application/octet-stream"))
            }) { Text("Restore backup") }
        }
        if (status.value.isNotEmpty()) {
            Text(status.value, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 8.dp))
        }
    }
}
