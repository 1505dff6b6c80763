/*
 * Starts the app and runs its single-activity UI. On create it opens the database, settings and
 * repository, schedules background refresh, rebuilds the search index in the background and reads
 * the launch intent once to pick the first screens. Intents that arrive later go through
 * onNewIntent into pendingAction, which FeedstandApp routes and then clears through a callback.
 * FeedstandApp keeps a list-based back stack and builds the article query from the filter and the
 * search text. It also runs manual and on-open refreshes and draws the Now Playing bar, while
 * ScreenContent renders only the top entry of the stack.
 */
package io.priratia.feedstand

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import io.priratia.feedstand.data.AppDatabase
import io.priratia.feedstand.data.ArticleRow
import io.priratia.feedstand.data.FeedEntity
import io.priratia.feedstand.data.FeedRepository
import io.priratia.feedstand.data.GroupEntity
import io.priratia.feedstand.data.ftsQuery
import io.priratia.feedstand.reader.Playback
import io.priratia.feedstand.ui.AddFeedScreen
import io.priratia.feedstand.ui.ArticleFilter
import io.priratia.feedstand.ui.ArticlesScreen
import io.priratia.feedstand.ui.FeedstandTheme
import io.priratia.feedstand.ui.ListStyleSheet
import io.priratia.feedstand.ui.ManageFeedsScreen
import io.priratia.feedstand.ui.ReaderScreen
import io.priratia.feedstand.ui.ReaderStyleSheet
import io.priratia.feedstand.ui.SettingsScreen
import io.priratia.feedstand.widget.updateAllWidgets
import io.priratia.feedstand.work.RefreshWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * Compose state, so a write from onNewIntent recomposes the setContent lambda and hands the
     * new value to FeedstandApp; null means there is nothing to route.
     */
    var pendingAction by mutableStateOf<LaunchAction?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        val database = AppDatabase.get(this)
        val settings = Settings(this)
        val repository = FeedRepository(database, settings, applicationContext)

        // Runs on every onCreate with the stored interval; the Preferences screen schedules again
        // through its own callback when the interval changes.
        RefreshWorker.schedule(this, settings.refreshInterval)
        // Every exception from the backfill is swallowed so startup is not affected, and the job
        // is tied to lifecycleScope, so it is cancelled when the activity is destroyed.
        lifecycleScope.launch(Dispatchers.IO) {
            try { repository.backfillSearchIndex() } catch (_: Exception) {}
        }

        // Only the intent that created the activity is read here; later intents reach onNewIntent
        // instead.
        val sharedUrl = intent?.let(::extractSharedUrl)
        val fromAddFeed = intent?.action == "io.priratia.feedstand.ADD_FEED"
        val fromSearch = intent?.action == "io.priratia.feedstand.SEARCH"
        // A missing extra gives -1 and takeIf drops every non-positive id, so article_id 0 also
        // yields null and no reader is opened.
        val launchArticleId = intent
            ?.getLongExtra("article_id", -1L)
            ?.takeIf { it > 0L }
        setContent {
            CompositionLocalProvider(LocalSettings provides settings) {
                FeedstandTheme {
                    FeedstandApp(
                        database = database,
                        repository = repository,
                        settings = settings,
                        addFeedUrl = sharedUrl,
                        openAddFeed = fromAddFeed,
                        openSearch = fromSearch,
                        readerArticleId = launchArticleId,
                        pendingAction = pendingAction,
                        onPendingActionConsumed = { pendingAction = null },
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // A new intent reaching the already running activity becomes a pending action for the UI
        // instead of recreating the screen. The UI clears it through onPendingActionConsumed so it
        // runs only once.
        pendingAction = parseAction(intent)
    }

    /**
     * Checks in a fixed order: share URL, then add-feed, then search, then article id. An intent
     * that matches none returns null, which replaces any pending action that has not been consumed
     * yet.
     */
    private fun parseAction(intent: Intent): LaunchAction? {
        extractSharedUrl(intent)?.let { return LaunchAction.Share(it) }
        if (intent.action == "io.priratia.feedstand.ADD_FEED") return LaunchAction.AddFeed
        if (intent.action == "io.priratia.feedstand.SEARCH") return LaunchAction.Search
        val articleId = intent.getLongExtra("article_id", -1L)
        if (articleId > 0L) return LaunchAction.OpenArticle(articleId)
        return null
    }

    // Prefers the first http(s) URL in shared text, falling back to the whole trimmed text.
    private fun extractSharedUrl(intent: Intent): String? {
        if (intent.action != Intent.ACTION_SEND) return null
        val text = intent.getStringExtra(Intent.EXTRA_TEXT) ?: return null
        // Takes only the first match, and \S+ runs up to the next whitespace, so trailing
        // punctuation is part of the match.
        val urlMatch = Regex("""https?://\S+""").find(text)
        // trimEnd removes any run of the listed characters, so a match ending in ")." loses both.
        // Text with no URL is returned trimmed, and blank text gives null.
        return urlMatch?.value?.trimEnd('.', ',', ';', ':', '!', '?', ')', '\'', '"')
            ?: text.trim().takeIf { it.isNotEmpty() }
    }
}

/**
 * 10 × 60 × 1000 = 600000 ms, ten minutes.
 */
private const val ON_OPEN_THROTTLE_MS = 10 * 60 * 1000L

/** Root composable: a tiny state-based navigation stack (no nav library). */
@Composable
fun FeedstandApp(
    database: AppDatabase,
    repository: FeedRepository,
    settings: Settings,
    addFeedUrl: String? = null,
    openAddFeed: Boolean = false,
    openSearch: Boolean = false,
    readerArticleId: Long? = null,
    pendingAction: LaunchAction? = null,
    onPendingActionConsumed: () -> Unit = {},
) {
    // A cold launch may start with Add Feed and/or the reader stacked on top
    // of the Articles screen.
    val backStack = remember {
        // Articles always stays at the bottom of the stack. When a cold launch asks for both
        // screens, AddFeed sits under Reader, so backing out of the reader lands on AddFeed.
        mutableStateListOf<Screen>(Screen.Articles).apply {
            if (addFeedUrl != null || openAddFeed) add(Screen.AddFeed(addFeedUrl))
            if (readerArticleId != null) add(Screen.Reader(listOf(readerArticleId), 0))
        }
    }
    fun push(screen: Screen) {
        backStack.add(screen)
    }
    fun pop() {
        // The bottom entry is never removed, so backStack.last() in ScreenContent always has a
        // screen to show.
        if (backStack.size > 1) backStack.removeAt(backStack.lastIndex)
    }
    // Disabled at the root, so system back then falls through and leaves the activity.
    BackHandler(enabled = backStack.size > 1, onBack = { pop() })

    val scope = rememberCoroutineScope()
    var filter by remember { mutableStateOf(ArticleFilter()) }

    val feeds by database.feeds().observeAll().collectAsState(emptyList())
    val groups by database.groups().observeAll().collectAsState(emptyList())
    val unreadRows by database.feeds().observeUnreadCounts().collectAsState(emptyList())
    // Maps feedId to unread count, and is rebuilt only when a new list of rows arrives.
    val unread = remember(unreadRows) { unreadRows.associate { it.feedId to it.count } }

    // Non-null while the Articles screen is searching (the query: "" = empty field).
    // A cold launch with openSearch starts with an empty search.
    var searchQuery by remember { mutableStateOf<String?>(if (openSearch) "" else null) }

    // Route a warm/duplicate launch request: share URL (or add-feed) lands on the
    // Add Feed screen atop the stack, search clears the stack and opens the
    // search field, and an article request opens the reader. Consumed after routing.
    LaunchedEffect(pendingAction) {
        // Keyed on pendingAction, so it reruns whenever the value changes, including the first
        // composition with null.
        when (val action = pendingAction) {
            is LaunchAction.Share -> push(Screen.AddFeed(action.url))
            LaunchAction.AddFeed -> push(Screen.AddFeed())
            LaunchAction.Search -> {
                // Pops down to the Articles screen so the search field is visible.
                while (backStack.size > 1) pop()
                searchQuery = ""
            }
            is LaunchAction.OpenArticle -> push(Screen.Reader(listOf(action.id), 0))
            null -> {}
        }
        // Called only for a non-null action, so the initial null run does not trigger the
        // callback.
        if (pendingAction != null) onPendingActionConsumed()
    }

    // The article query depends only on the filter and the search query; a
    // blank full-text query falls back to the filtered list.
    val query = searchQuery
    // The Flow is rebuilt only when the filter or the query changes. While searchQuery is null, or
    // ftsQuery yields an empty string, the filtered list is used. Otherwise search takes only the
    // full-text query, so feed, group, starred and unread filters do not apply to results.
    val pager = remember(filter, query) {
        val fts = query?.trim()?.let(::ftsQuery)
        if (fts.isNullOrEmpty()) {
            database.articles().observeList(
                filter.feedId, filter.groupId, filter.ungrouped,
                filter.starredOnly, filter.unreadOnly,
            )
        } else {
            database.articles().search(fts)
        }
    }
    val articles = pager.collectAsState(emptyList())

    var refreshing by remember { mutableStateOf(false) }
    var refreshProgress by remember { mutableStateOf(0f) }
    var showListStyle by remember { mutableStateOf(false) }
    var showReaderStyle by remember { mutableStateOf(false) }
    // The article currently shown in the reader; the Now Playing bar stays hidden for it.
    var readerArticle by remember { mutableStateOf<Long?>(null) }

    // Kept here rather than in ArticlesScreen because that screen leaves composition while another
    // screen is on top, and its scroll position would otherwise be lost.
    val listState = remember { LazyListState() }

    val appContext = LocalContext.current.applicationContext

    // The refreshing flag drops a second call while one is running. The repository reports
    // progress through the lambda as values written to refreshProgress.
    fun refresh() {
        if (refreshing) return
        refreshing = true
        refreshProgress = 0f
        scope.launch {
            try {
                repository.refreshAll { p -> refreshProgress = p }
                // Skipped when refreshAll throws, so lastRefreshAt and the widgets change only
                // after a successful refresh.
                settings.noteRefreshed(System.currentTimeMillis())
                updateAllWidgets(appContext)
            } finally {
                // Always finish the bar and clear the flag, even on failure.
                refreshProgress = 1f
                refreshing = false
            }
        }
    }

    // On start: reset the list's scroll position, and refresh when
    // refresh-on-open is enabled and the last refresh is older than the
    // throttle window.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Reacts to every ON_START, not just the first, so the list also returns to the top whenever
    // the app comes back to the foreground.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) {
                scope.launch { listState.scrollToItem(0) }
                // Example: a refresh nine minutes ago gives 540000 ms, which is not above 600000,
                // so nothing runs. Eleven minutes gives 660000 ms, which counts as stale.
                val stale = System.currentTimeMillis() - settings.lastRefreshAt > ON_OPEN_THROTTLE_MS
                // feeds is read through its State delegate when the event fires, so the current
                // list is used. No refresh starts while it is still the initial empty list.
                if (settings.refreshOnOpen && stale && feeds.isNotEmpty()) refresh()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removes the observer when the owner changes or this leaves composition, so a stale
        // observer does not keep firing.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // The current screen, with the Now Playing bar on top of it.
    Box(modifier = Modifier.fillMaxSize()) {
        ScreenContent(
            backStack = backStack,
            database = database,
            repository = repository,
            settings = settings,
            feeds = feeds,
            groups = groups,
            unread = unread,
            articles = articles.value,
            filter = filter,
            onFilterChange = { filter = it },
            refreshing = refreshing,
            refreshProgress = refreshProgress,
            onRefresh = { refresh() },
            searchQuery = searchQuery,
            onSearchQueryChange = { searchQuery = it },
            listState = listState,
            initialUrl = addFeedUrl,
            onOpenListStyle = { showListStyle = true },
            onOpenReaderStyle = { showReaderStyle = true },
            onNavigate = ::push,
            onBack = ::pop,
            scope = scope,
            onReaderArticleChange = { readerArticle = it },
        )
        // The bar is hidden only when the playing article is the one open in the reader. While
        // articleId is null the bar still shows, but it cannot be clicked.
        if (Playback.speaking) {
            val playingId = Playback.articleId
            if (!(playingId != null && playingId == readerArticle)) {
                Surface(
                    modifier = Modifier.align(Alignment.BottomCenter)
                        .padding(horizontal = 20.dp, vertical = 20.dp)
                        .fillMaxWidth()
                        .clickable(enabled = playingId != null) {
                            // Opens a reader holding just the playing article, pushed on top of
                            // whatever is showing.
                            playingId?.let { push(Screen.Reader(listOf(it), 0)) }
                        },
                    shape = RoundedCornerShape(20.dp),
                    color = MaterialTheme.colorScheme.surface,
                    shadowElevation = 2.dp,
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                ) {
                    Text(
                        text = "Now playing",
                        modifier = Modifier.padding(16.dp),
                    )
                }
            }
        }
    }

    // Both sheets are composed after the Box, so they appear above the screen and the Now Playing
    // bar.
    if (showListStyle) {
        ListStyleSheet(settings = settings, onDismiss = { showListStyle = false })
    }
    if (showReaderStyle) {
        ReaderStyleSheet(settings = settings, onDismiss = { showReaderStyle = false })
    }
}

/**
 * Renders only the top of the back stack; screens below it are not composed, so only state hoisted
 * into FeedstandApp survives returning to them.
 */
@Composable
private fun ScreenContent(
    backStack: List<Screen>,
    database: AppDatabase,
    repository: FeedRepository,
    settings: Settings,
    feeds: List<FeedEntity>,
    groups: List<GroupEntity>,
    unread: Map<Long, Int>,
    articles: List<ArticleRow>,
    filter: ArticleFilter,
    onFilterChange: (ArticleFilter) -> Unit,
    refreshing: Boolean,
    refreshProgress: Float,
    onRefresh: () -> Unit,
    searchQuery: String?,
    onSearchQueryChange: (String?) -> Unit,
    listState: LazyListState,
    initialUrl: String?,
    onOpenListStyle: () -> Unit,
    onOpenReaderStyle: () -> Unit,
    onNavigate: (Screen) -> Unit,
    onBack: () -> Unit,
    scope: CoroutineScope,
    onReaderArticleChange: (Long?) -> Unit,
) {
    when (val screen = backStack.last()) {
        is Screen.Articles -> {
            val savedSearches by database.savedSearches().observeAll().collectAsState(emptyList())
            ArticlesScreen(
                feeds = feeds,
                groups = groups,
                unreadCounts = unread,
                articles = articles,
                filter = filter,
                onFilterChange = onFilterChange,
                style = settings.listStyle,
                refreshing = refreshing,
                refreshProgress = refreshProgress,
                onRefresh = onRefresh,
                onArticleClick = { id ->
                    val ids = articles.map { it.id }
                    onNavigate(Screen.Reader(ids, ids.indexOf(id).coerceAtLeast(0)))
                },
                onAddFeed = { onNavigate(Screen.AddFeed()) },
                onManageFeeds = { onNavigate(Screen.ManageFeeds) },
                onPreferences = { onNavigate(Screen.Preferences) },
                onMarkAllRead = {
                    scope.launch {
                        // Applies the feed, group and ungrouped parts of the filter. starredOnly,
                        // unreadOnly and any search query are not passed on.
                        repository.markAllRead(
                            feedId = filter.feedId,
                            groupId = filter.groupId,
                            ungroupedOnly = filter.ungrouped,
                        )
                    }
                },
                onToggleRead = { row -> scope.launch { repository.setRead(row.id, !row.isRead) } },
                onToggleStar = { row ->
                    scope.launch { repository.setStarred(row.id, !row.isStarred) }
                },
                onOpenListStyle = onOpenListStyle,
                searchQuery = searchQuery,
                onSearchQueryChange = onSearchQueryChange,
                listState = listState,
                savedSearches = savedSearches,
                onSaveSearch = { query ->
                    scope.launch {
                        // Nothing is saved when ftsQuery yields no words; saveSearch stores the
                        // trimmed text once.
                        if (ftsQuery(query).isNotEmpty()) saveSearch(query, database)
                    }
                },
                onSavedSearchClick = { saved ->
                    scope.launch {
                        // Only records the use through markUsed; this callback does not change
                        // searchQuery itself.
                        database.savedSearches().markUsed(saved.id)
                    }
                },
                onDeleteSavedSearch = { saved -> scope.launch { deleteSavedSearch(database, saved) } },
            )
        }
        is Screen.Reader -> ReaderScreen(
            articleIds = screen.articleIds,
            startIndex = screen.startIndex,
            database = database,
            repository = repository,
            onBack = onBack,
            onOpenStyle = onOpenReaderStyle,
            onCurrentArticleChange = onReaderArticleChange,
        )
        is Screen.AddFeed -> AddFeedScreen(
            repository = repository,
            hasFeeds = feeds.isNotEmpty(),
            onBack = onBack,
            onManageFeeds = { onNavigate(Screen.ManageFeeds) },
            onDone = {
                onBack()
                onRefresh()
            },
            initialInput = screen.initialInput,
            existingUrls = feeds.map(FeedEntity::url).toSet(),
            groups = groups,
        )
        is Screen.ManageFeeds -> ManageFeedsScreen(
            feeds = feeds,
            groups = groups,
            database = database,
            repository = repository,
            onBack = onBack,
        )
        is Screen.Preferences -> {
            // Read in this branch and captured by onScheduleWork, so rescheduling uses the
            // composition's context.
            val context = LocalContext.current
            SettingsScreen(
                settings = settings,
                repository = repository,
                database = database,
                feeds = feeds,
                onScheduleWork = { RefreshWorker.schedule(context, it) },
                onBack = onBack,
            )
        }
    }
}
