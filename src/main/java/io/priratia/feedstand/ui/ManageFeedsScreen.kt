package io.priratia.feedstand.ui

import android.Manifest
import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import io.priratia.feedstand.LocalSettings
import io.priratia.feedstand.Settings
import io.priratia.feedstand.data.AppDatabase
import io.priratia.feedstand.data.FeedEntity
import io.priratia.feedstand.data.FeedRepository
import io.priratia.feedstand.data.GroupEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Lists every subscription with its group and last error. A row's actions set the assigning,
 * renaming and deleting states, and the overflow menu sets managingGroups; each non-null (or true)
 * state opens its dialog.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ManageFeedsScreen(
    feeds: List<FeedEntity>,
    groups: List<GroupEntity>,
    database: AppDatabase,
    repository: FeedRepository,
    onBack: () -> Unit,
) {
    val settings = LocalSettings.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    val assigning = remember { mutableStateOf<FeedEntity?>(null) }
    val renaming = remember { mutableStateOf<FeedEntity?>(null) }
    val deleting = remember { mutableStateOf<FeedEntity?>(null) }
    val managingGroups = remember { mutableStateOf(false) }

    // Watching works without the permission; it only decides whether the alerts can be posted.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { importFeeds(snackbar, context, uri, repository) }
    }
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/x-opml")) { uri ->
        if (uri != null) OpmlExportCallback(scope, snackbar, context, feeds, groups)(uri)
    }
    val groupNames = groups.associate { it.id to it.name }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Manage feeds") },
                navigationIcon = { NavigationIconContent(onBack)() },
                actions = { ActionsRowContent(importLauncher, exportLauncher, managingGroups)(this) },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        val row = ManageFeedsItemContent(
            feeds, assigning, settings, scope, database, permissionLauncher, groupNames, snackbar,
            renaming, deleting,
        )
        LazyColumn(Modifier.padding(padding).fillMaxSize()) {
            items(
                count = feeds.size,
                key = { feeds[it].id },
            ) { index -> with(row) { invoke(index) } }
        }
    }

    assigning.value?.let { feed -> AssignGroupDialog(feed, groups, scope, repository, assigning) }
    renaming.value?.let { feed -> RenameFeedDialog(feed, scope, repository, renaming) }
    deleting.value?.let { feed -> DeleteFeedDialog(feed, scope, repository, deleting) }
    if (managingGroups.value) {
        ManageGroupsDialog(groups, settings, scope, database, snackbar, managingGroups)
    }
}

/**
 * Flips the feed's watch flag. Turning it on asks for the notification permission on API 33+,
 * where posting needs it; the system answers at once when it is already granted.
 */
internal fun toggleWatch(
    scope: CoroutineScope,
    db: AppDatabase,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    settings: Settings,
    snackbar: SnackbarHostState,
    feed: FeedEntity,
) {
    val watch = !feed.notifyNew
    if (watch && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
    scope.launch {
        db.feeds().setNotify(feed.id, watch)
        snackbar.showSnackbar(
            if (watch) "Watching ${feed.title} for new posts" else "Stopped watching ${feed.title}",
        )
    }
}

/** The export launcher's callback: writes the feeds and groups to the picked file. */
internal fun onOpmlExportPicked(
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    context: Context,
    feeds: List<FeedEntity>,
    groups: List<GroupEntity>,
    uri: Uri,
): Any? = scope.launch { exportFeeds(snackbar, context, uri, feeds, groups) }

@Composable
private fun AssignGroupDialog(
    feed: FeedEntity,
    groups: List<GroupEntity>,
    scope: CoroutineScope,
    repository: FeedRepository,
    assigning: MutableState<FeedEntity?>,
) {
    val newName = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = { assigning.value = null },
        title = { Text("Group for ${feed.title}") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                GroupChoice("None", feed.groupId == null) {
                    scope.launch { unassignGroup(repository, feed) }
                    assigning.value = null
                }
                groups.forEach { group ->
                    GroupChoice(group.name, feed.groupId == group.id) {
                        scope.launch { assignGroup(repository, feed, group) }
                        assigning.value = null
                    }
                }
                OutlinedTextField(
                    value = newName.value,
                    onValueChange = { newName.value = it },
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    label = { Text("New group name") },
                    singleLine = true,
                )
            }
        },
        confirmButton = { CreateButtonContent(newName, scope, repository, feed, assigning) },
        dismissButton = { TextButton(onClick = { assigning.value = null }) { Text("Cancel") } },
    )
}

@Composable
private fun GroupChoice(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = onClick)
        Text(label, style = MaterialTheme.typography.bodyLarge)
    }
}

@Composable
private fun RenameFeedDialog(
    feed: FeedEntity,
    scope: CoroutineScope,
    repository: FeedRepository,
    renaming: MutableState<FeedEntity?>,
) {
    val title = remember { mutableStateOf(feed.title) }
    AlertDialog(
        onDismissRequest = { renaming.value = null },
        title = { Text("Rename feed") },
        text = {
            OutlinedTextField(
                value = title.value,
                onValueChange = { title.value = it },
                label = { Text("Title") },
                singleLine = true,
            )
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val name = title.value.trim()
                    scope.launch { renameFeedTitle(repository, feed, name) }
                    renaming.value = null
                },
                enabled = title.value.isNotBlank(),
            ) { Text("Rename") }
        },
        dismissButton = { TextButton(onClick = { renaming.value = null }) { Text("Cancel") } },
    )
}

@Composable
private fun DeleteFeedDialog(
    feed: FeedEntity,
    scope: CoroutineScope,
    repository: FeedRepository,
    deleting: MutableState<FeedEntity?>,
) {
    AlertDialog(
        onDismissRequest = { deleting.value = null },
        title = { Text("Delete ${feed.title}?") },
        text = { Text("The feed and its articles are removed.") },
        confirmButton = {
            TextButton(onClick = {
                scope.launch { deleteFeed(repository, feed) }
                deleting.value = null
            }) { Text("Delete") }
        },
        dismissButton = { TextButton(onClick = { deleting.value = null }) { Text("Cancel") } },
    )
}

/**
 * Deleting a group ungroups its feeds. A group that a running sync mirrors is refused, because the
 * next sync would bring it back.
 */
@Composable
private fun ManageGroupsDialog(
    groups: List<GroupEntity>,
    settings: Settings,
    scope: CoroutineScope,
    db: AppDatabase,
    snackbar: SnackbarHostState,
    managingGroups: MutableState<Boolean>,
) {
    AlertDialog(
        onDismissRequest = { managingGroups.value = false },
        title = { Text("Groups") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                if (groups.isEmpty()) Text("No groups yet")
                groups.forEach { group ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(group.name, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                        IconButton(onClick = {
                            scope.launch {
                                if ((settings.mfEnabled || settings.feverEnabled) && group.remoteId != null) {
                                    showSyncedSnackbar(snackbar)
                                } else {
                                    deleteGroup(db, group)
                                }
                            }
                        }) { Icon(Icons.Outlined.Delete, "Delete ${group.name}") }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { managingGroups.value = false }) { Text("Done") }
        },
    )
}
