/*
 * Renders the add-feed screen: a URL field with a Search button, an optional button to subscribe
 * to the typed URL directly, a group picker, a notification switch, and a body chosen by the
 * current discovery state. The caller owns almost all of the state and passes it in as
 * MutableState holders, a snapshot list and callbacks. This function reads and writes them through
 * property delegates, so the caller's search and subscribe lambdas see the same input, group and
 * notify values. Searching goes through the caller's search, and picking a found candidate goes
 * through subscribe. Direct URL subscribes and starter adds launch coroutines on the passed scope.
 */
package io.priratia.feedstand.ui

import android.Manifest
import android.content.Context
import android.net.Uri
import android.os.Build

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import io.priratia.feedstand.data.FeedRepository
import io.priratia.feedstand.data.GroupEntity
import io.priratia.feedstand.net.FeedCandidate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Every parameter ending in State is a caller-owned holder, and assigning to the local delegate
 * writes straight into it. Only the direct-subscribe busy flag and the group menu's open flag are
 * remembered here.
 */
@Composable
internal fun AddFeedScreenContent(
    padding: PaddingValues,
    scope: CoroutineScope,
    initialInput: String?,
    starterTopics: List<StarterTopic>,
    firstRun: Boolean,
    groups: List<GroupEntity>,
    existingUrls: Set<String>,
    notifyPermission: ManagedActivityResultLauncher<String, Boolean>,
    importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    repository: FeedRepository,
    context: Context,
    onSubscribed: () -> Unit,
    inputState: MutableState<String>,
    discoveryStateHolder: MutableState<DiscoveryState>,
    newGroupState: MutableState<Boolean>,
    chosenGroupIdState: MutableState<Long?>,
    newGroupNameState: MutableState<String>,
    notifyNewState: MutableState<Boolean>,
    startersExpandedState: MutableState<Boolean>,
    addedStarters: SnapshotStateList<String>,
    busyStarterState: MutableState<String?>,
    search: () -> Unit,
    subscribe: (FeedCandidate) -> Unit,
) {
    // Delegated locals read .value on each access, so reads inside click lambdas and coroutines
    // see the value at the moment they run, not the value from the last composition.
    var input by inputState
    var discoveryState by discoveryStateHolder
    var newGroup by newGroupState

    // Null means no existing group is chosen. Every menu item that sets newGroup to true also
    // clears this, so the two are never both set.
    var chosenGroupId by chosenGroupIdState
    var newGroupName by newGroupNameState
    var notifyNew by notifyNewState
    var startersExpanded by startersExpandedState
    var busyStarter by busyStarterState

    Column(
        modifier = Modifier
            .padding(padding)
            .fillMaxSize()
            .padding(horizontal = 20.dp),
    ) {
        Text(
            text = "Paste a feed URL, or any site address and Feedstand will look for its feed. " +
                "YouTube, Reddit, Mastodon, Bluesky and GitHub links work too.",
            modifier = Modifier.padding(top = 8.dp, bottom = 16.dp),
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // The keyboard's Search action calls the same search callback as the button below.
        OutlinedTextField(
            value = input,
            onValueChange = { input = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Feed or site URL") },
            placeholder = { Text("https://example.com") },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Uri,
                imeAction = ImeAction.Search,
            ),
            keyboardActions = KeyboardActions(onSearch = { search() }),
        )
        Spacer(Modifier.height(16.dp))
        // Disabled for blank input (for example "   ") and while a search is already running, so a
        // second search cannot start on top of the first.
        Button(
            onClick = { search() },
            modifier = Modifier.fillMaxWidth(),
            enabled = input.isNotBlank() && discoveryState !is DiscoveryState.Searching,
        ) {
            if (discoveryState is DiscoveryState.Searching) {
                CircularProgressIndicator(
                    Modifier.size(18.dp),
                    strokeWidth = 2.dp,
                )
            } else {
                Text("Search")
            }
        }

        // The direct-subscribe button appears only when the screen was opened with a non-null
        // initial input.
        if (initialInput != null) {
            // Local busy flag for this button. It is set before the coroutine starts and cleared
            // only after subscribeTyped returns, so the button stays disabled for the whole call.
            var subscribing by remember { mutableStateOf(false) }
            Spacer(Modifier.height(8.dp))
            OutlinedButton(
                onClick = {
                    subscribing = true
                    scope.launch {
                        // Receives the current input and a callback that writes discoveryState, so
                        // subscribeTyped can push state changes into the body below.
                        subscribeTyped(context, repository, input, onSubscribed) { discoveryState = it }
                        subscribing = false
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !subscribing && input.isNotBlank(),
            ) {
                if (subscribing) {
                    CircularProgressIndicator(
                        Modifier.size(18.dp),
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text("Subscribe to this URL")
                }
            }
        }

        Spacer(Modifier.height(16.dp))
        // Local to this screen; only the row tap opens the menu, and dismissing it or choosing an
        // item closes it.
        var groupMenuOpen by remember { mutableStateOf(false) }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { groupMenuOpen = true }
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Add to group",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge,
            )
            // The "New group" choice wins. Otherwise the chosen id is looked up in groups, and a
            // null id or an id not in the list both show "None"; for example, chosenGroupId 5 with
            // no group 5 in the list shows "None".
            val label = when {
                newGroup -> "New group"
                else -> chosenGroupId?.let { id -> groups.firstOrNull { it.id == id }?.name } ?: "None"
            }
            Text(
                label,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodyLarge,
            )
            DropdownMenu(
                expanded = groupMenuOpen,
                onDismissRequest = { groupMenuOpen = false },
            ) {
                // Each item also closes the menu, so one tap both picks a choice and dismisses the
                // menu.
                DropdownMenuItem(
                    text = { Text("None") },
                    onClick = {
                        newGroup = false
                        chosenGroupId = null
                        groupMenuOpen = false
                    },
                )
                groups.forEach { group ->
                    DropdownMenuItem(
                        text = { Text(group.name) },
                        onClick = {
                            newGroup = false
                            chosenGroupId = group.id
                            groupMenuOpen = false
                        },
                    )
                }
                // Choosing this clears chosenGroupId, which keeps a new group and an existing
                // group from being selected at the same time.
                DropdownMenuItem(
                    text = { Text("New group…") },
                    onClick = {
                        newGroup = true
                        chosenGroupId = null
                        groupMenuOpen = false
                    },
                )
            }
        }
        // The name field appears only while "New group" is selected. The typed name stays in
        // newGroupNameState even after another choice is picked.
        if (newGroup) {
            OutlinedTextField(
                value = newGroupName,
                onValueChange = { newGroupName = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("New group name") },
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Notify about new articles",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge,
            )
            // The switch updates notifyNew first. Only when it is turned on, and only on Android
            // 13 (API 33) or later where notification posting is a runtime permission, does it
            // also ask for POST_NOTIFICATIONS. Turning it off requests nothing.
            Switch(
                checked = notifyNew,
                onCheckedChange = {
                    notifyNew = it
                    if (it && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        notifyPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                    }
                },
            )
        }

        Spacer(Modifier.height(16.dp))

        // The delegate is copied into a val so each branch can smart-cast it and read message,
        // candidates and which. A delegated property cannot be smart-cast.
        when (val state = discoveryState) {
            is DiscoveryState.Idle -> {
                // When there are no starter topics, the idle state shows nothing below the switch,
                // including no import button.
                if (starterTopics.isNotEmpty()) {
                    // On a first run the screen shows the OPML import button and a heading with no
                    // collapse toggle. The topic list below still shows only when startersExpanded
                    // is already true.
                    if (firstRun) {
                        OutlinedButton(
                            onClick = {
                                importLauncher.launch(
                                    arrayOf(
                                        "text/xml",
                                        "text/x-opml",
                                        "application/xml",
                                        "application/octet-stream",
                                        "*/*",
                                    ),
                                )
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Import subscriptions (OPML)") }
                        Spacer(Modifier.height(24.dp))
                        Text(
                            text = "Or start with a few good ones, by topic",
                            modifier = Modifier.padding(bottom = 12.dp),
                            style = MaterialTheme.typography.labelLarge,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    } else {
                        // On later runs the suggestions sit behind a header row whose tap flips
                        // startersExpanded, and the arrow icon shows the current state.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { startersExpanded = !startersExpanded }
                                .padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                "Suggestions",
                                modifier = Modifier.weight(1f),
                                style = MaterialTheme.typography.labelLarge,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            Icon(
                                if (startersExpanded) Icons.Filled.KeyboardArrowUp
                                else Icons.Filled.KeyboardArrowDown,
                                contentDescription = null,
                                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        if (startersExpanded) Spacer(Modifier.height(4.dp))
                    }
                    if (startersExpanded) {
                        // Topics and their starters share a single lazy list, with each topic
                        // header followed by its starters.
                        LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            for (topic in starterTopics) {
                                // Lazy list keys must be unique across the whole list, so no topic
                                // name may repeat, and no topic name may equal a starter's feed
                                // URL.
                                item(key = topic.name) {
                                    with(AddFeedScreenTopicLabel(topic)) { invoke() }
                                }
                                // Starters are keyed by feed URL, so the same feed cannot appear
                                // under two topics in this list.
                                items(topic.starters, key = { it.candidate.feedUrl }) { starter ->
                                    val url = starter.candidate.feedUrl
                                    // A row shows as added when its URL is in addedStarters and as
                                    // busy when it matches busyStarter. busyStarter holds one URL,
                                    // so at most one row shows busy at a time.
                                    StarterRow(
                                        starter = starter,
                                        added = url in addedStarters,
                                        busy = busyStarter == url,
                                        onAdd = {
                                            busyStarter = url
                                            scope.launch {
                                                // Uses the current group choice, new-group name and
                                                // notify setting, so starters are added with the
                                                // same options the user set above for search
                                                // results.
                                                addStarter(
                                                    repository, starter.candidate, chosenGroupId,
                                                    newGroup, newGroupName, notifyNew,
                                                )
                                                // The URL is marked added only after addStarter
                                                // returns, and busyStarter is cleared after that.
                                                addedStarters.add(url)
                                                busyStarter = null
                                            }
                                        },
                                    )
                                }
                            }
                        }
                    }
                }
            }

            is DiscoveryState.Searching -> Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
            ) { CircularProgressIndicator(Modifier.size(28.dp)) }

            is DiscoveryState.Error -> Text(
                state.message,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyLarge,
            )

            is DiscoveryState.Results -> CandidateList(state.candidates, null, existingUrls, subscribe)

            // While one candidate is being subscribed, taps on the list do nothing.
            is DiscoveryState.Subscribing -> CandidateList(state.candidates, state.which, existingUrls, {})
        }
    }
}
