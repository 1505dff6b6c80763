package io.priratia.feedstand.ui

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import io.priratia.feedstand.data.FeedRepository
import io.priratia.feedstand.data.GroupEntity
import io.priratia.feedstand.feed.FeedParser
import io.priratia.feedstand.net.FeedCandidate
import io.priratia.feedstand.net.FeedDiscovery
import io.priratia.feedstand.net.Http
import io.priratia.feedstand.net.HttpResult
import kotlinx.coroutines.launch

/**
 * Add a feed: search a site for its feeds, subscribe to a typed or shared URL, import OPML on
 * first run, or pick starter suggestions. [onDone] runs once something was subscribed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddFeedScreen(
    repository: FeedRepository,
    hasFeeds: Boolean,
    onBack: () -> Unit,
    onManageFeeds: () -> Unit,
    onDone: () -> Unit,
    initialInput: String?,
    existingUrls: Set<String>,
    groups: List<GroupEntity>,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val inputState = remember { mutableStateOf(initialInput.orEmpty()) }
    val discoveryState = remember { mutableStateOf<DiscoveryState>(DiscoveryState.Idle) }
    val newGroup = remember { mutableStateOf(false) }
    val chosenGroupId = remember { mutableStateOf<Long?>(null) }
    val newGroupName = remember { mutableStateOf("") }
    val notifyNew = remember { mutableStateOf(false) }
    // On first run the starters have no collapse header, so they start expanded then.
    val startersExpanded = remember { mutableStateOf(!hasFeeds) }
    // Starters already subscribed show as added.
    val addedStarters = remember { mutableStateListOf<String>().apply { addAll(existingUrls) } }
    val busyStarter = remember { mutableStateOf<String?>(null) }
    val notifyPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { OpmlImport(onDone, context, uri, repository, discoveryState)() }
    }
    val backButton = remember(onBack) { NavigationIconContent(onBack) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Add feed") },
                navigationIcon = { backButton() },
                actions = { if (hasFeeds) TextButton(onClick = onManageFeeds) { Text("Manage feeds") } },
            )
        },
    ) { padding ->
        AddFeedScreenContent(
            padding = padding,
            scope = scope,
            initialInput = initialInput,
            starterTopics = starterTopicList,
            firstRun = !hasFeeds,
            groups = groups,
            existingUrls = existingUrls,
            notifyPermission = notifyPermission,
            importLauncher = importLauncher,
            repository = repository,
            context = context,
            onSubscribed = onDone,
            inputState = inputState,
            discoveryStateHolder = discoveryState,
            newGroupState = newGroup,
            chosenGroupIdState = chosenGroupId,
            newGroupNameState = newGroupName,
            notifyNewState = notifyNew,
            startersExpandedState = startersExpanded,
            addedStarters = addedStarters,
            busyStarterState = busyStarter,
            search = {
                val input = inputState.value
                // Empty input starts no search, from the button or the keyboard.
                if (input.isNotBlank()) {
                    discoveryState.value = DiscoveryState.Searching
                    scope.launch {
                        val found = FeedDiscovery.discover(input)
                        discoveryState.value = if (found.isEmpty()) {
                            DiscoveryState.Error("No feed found at that address.")
                        } else {
                            DiscoveryState.Results(found)
                        }
                    }
                }
            },
            subscribe = AddFeedScreenSubscribeCallback(
                scope, discoveryState, context, onDone, repository, newGroup, newGroupName, chosenGroupId, notifyNew,
            ),
        )
    }
}

/**
 * Subscribes to [input] itself as the feed URL, without discovery. The URL must load and parse as a
 * feed; otherwise the error goes to [onState] and nothing is subscribed.
 */
internal suspend fun subscribeTyped(
    context: Context,
    repository: FeedRepository,
    input: String,
    onSubscribed: () -> Unit,
    onState: (DiscoveryState) -> Unit,
) {
    var url = input.trim()
    if (!url.startsWith("http://") && !url.startsWith("https://")) url = "https://$url"
    onState(DiscoveryState.Searching)
    val candidate = try {
        val result = Http.get(url) as HttpResult.Success
        val parsed = FeedParser.parse(result.body, result.finalUrl)
        FeedCandidate(feedUrl = result.finalUrl, title = parsed.title, type = "", siteUrl = parsed.siteUrl)
    } catch (e: Exception) {
        null
    }
    if (candidate == null) {
        onState(DiscoveryState.Error("Couldn't load a feed from that URL."))
        return
    }
    repository.addFeed(candidate)
    onState(DiscoveryState.Idle)
    onSubscribed()
}
