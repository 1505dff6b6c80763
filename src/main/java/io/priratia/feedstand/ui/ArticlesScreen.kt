package io.priratia.feedstand.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.text.BasicText
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.BookmarkAdd
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberDrawerState
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import io.priratia.feedstand.ListStyle
import io.priratia.feedstand.LocalSettings
import io.priratia.feedstand.data.ArticleRow
import io.priratia.feedstand.data.FeedEntity
import io.priratia.feedstand.data.GroupEntity
import io.priratia.feedstand.data.SavedSearchEntity
import kotlinx.coroutines.launch

/**
 * The article list with its drawer of filters (all, starred, saved searches, groups, feeds) and a
 * top bar that turns into the search field while [searchQuery] is non-null.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ArticlesScreen(
    feeds: List<FeedEntity>,
    groups: List<GroupEntity>,
    unreadCounts: Map<Long, Int>,
    articles: List<ArticleRow>,
    filter: ArticleFilter,
    onFilterChange: (ArticleFilter) -> Unit,
    style: ListStyle,
    refreshing: Boolean,
    refreshProgress: Float,
    onRefresh: () -> Unit,
    onArticleClick: (Long) -> Unit,
    onAddFeed: () -> Unit,
    onManageFeeds: () -> Unit,
    onPreferences: () -> Unit,
    onMarkAllRead: () -> Unit,
    onToggleRead: (ArticleRow) -> Unit,
    onToggleStar: (ArticleRow) -> Unit,
    onOpenListStyle: () -> Unit,
    searchQuery: String?,
    onSearchQueryChange: (String?) -> Unit,
    listState: LazyListState,
    savedSearches: List<SavedSearchEntity>,
    onSaveSearch: (String) -> Unit,
    onSavedSearchClick: (SavedSearchEntity) -> Unit,
    onDeleteSavedSearch: (SavedSearchEntity) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val feedTitles = remember(feeds) { feeds.associate { it.id to it.title } }

    // 'Mark as read on scroll': rows that scroll off the top are marked read.
    if (LocalSettings.current.autoMarkRead) {
        LaunchedEffect(listState, articles) { observeFirstVisibleItem(listState, articles, onToggleRead) }
    }

    val pickSection: (ArticleFilter) -> Unit = { onFilterChange(it); scope.launch { drawerState.close() } }
    val pickFeed: (FeedEntity?) -> Unit = { feed ->
        onFilterChange(ArticleFilter(feedId = feed?.id, unreadOnly = filter.unreadOnly))
        scope.launch { drawerState.close() }
    }
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet {
                LazyColumn(contentPadding = PaddingValues(vertical = 12.dp)) {
                    item {
                        AllArticlesDrawerItem(
                            filter,
                            pickSection,
                            unreadCounts.values.sum(),
                        )(this)
                    }
                    item {
                        StarredDrawerItem(filter, pickSection)(this)
                    }
                    if (savedSearches.isNotEmpty()) {
                        item { DrawerLabel("Saved searches") }
                        items(
                            savedSearches.size,
                            key = { "search-${savedSearches[it].id}" },
                        ) { i ->
                            SavedSearchItemContent(
                                savedSearches,
                                { saved ->
                                    onSavedSearchClick(saved)
                                    onSearchQueryChange(saved.query)
                                    scope.launch { drawerState.close() }
                                },
                                onDeleteSavedSearch,
                            )(this, i)
                        }
                    }
                    val ungrouped = feeds.filter { it.groupId == null }
                    if (groups.isEmpty()) {
                        if (feeds.isNotEmpty()) item { DrawerLabel("Feeds") }
                        items(
                            feeds.size,
                            key = { "feed-${feeds[it].id}" },
                        ) { i -> FeedItemContent(feeds, unreadCounts, filter, pickFeed)(this, i) }
                    } else {
                        item { DrawerLabel("Groups") }
                        items(
                            groups.size,
                            key = { "group-${groups[it].id}" },
                        ) { i ->
                            val group = groups[i]
                            val members = feeds.filter { it.groupId == group.id }
                            GroupDrawerItem(group, members, filter, pickSection, unreadCounts)(this)
                            members.forEach { FeedDrawerItem(it, unreadCounts, filter, pickFeed, indented = true) }
                        }
                        if (ungrouped.isNotEmpty()) {
                            item { UngroupedDrawerItem(ungrouped, filter, pickSection, unreadCounts)(this) }
                            items(
                                ungrouped.size,
                                key = { "feed-${ungrouped[it].id}" },
                            ) { i -> FeedItemContent(ungrouped, unreadCounts, filter, pickFeed)(this, i) }
                        }
                    }
                }
            }
        },
    ) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = {
                        ArticlesScreenTopBar(
                            searchQuery, onSearchQueryChange, filter, feedTitles, groups, scope, listState,
                            refreshing, refreshProgress,
                        )()
                    },
                    navigationIcon = { ArticlesScreenNavigationIcon(searchQuery, onSearchQueryChange, scope, drawerState)() },
                    actions = {
                        if (searchQuery != null) {
                            IconButton(onClick = { onSaveSearch(searchQuery) }, enabled = searchQuery.isNotBlank()) {
                                Icon(Icons.Outlined.BookmarkAdd, contentDescription = "Save search")
                            }
                        } else {
                            IconButton(onClick = { onSearchQueryChange("") }) {
                                Icon(Icons.Default.Search, contentDescription = "Search")
                            }
                            IconButton(onClick = onMarkAllRead) {
                                Icon(Icons.Default.DoneAll, contentDescription = "Mark all read")
                            }
                            var menuOpen by remember { mutableStateOf(false) }
                            IconButton(onClick = { menuOpen = true }) {
                                Icon(Icons.Default.MoreVert, contentDescription = "More options")
                            }
                            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                                listOf(
                                    "Refresh" to onRefresh,
                                    "Add feed" to onAddFeed,
                                    "Manage feeds" to onManageFeeds,
                                    "List display" to onOpenListStyle,
                                    "Settings" to onPreferences,
                                ).forEach { (label, action) ->
                                    DropdownMenuItem(text = { Text(label) }, onClick = { menuOpen = false; action() })
                                }
                            }
                        }
                    },
                )
            },
        ) { padding ->
            // The wordmark in the top bar shows the progress, so the pull gesture has no indicator.
            PullToRefreshBox(
                isRefreshing = refreshing,
                onRefresh = onRefresh,
                modifier = Modifier.padding(padding).fillMaxSize(),
                indicator = {},
            ) {
                LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
                    if (articles.isEmpty()) {
                        item {
                            Text(
                                text = when {
                                    feeds.isEmpty() -> "No feeds yet. Add one from the menu."
                                    !searchQuery.isNullOrBlank() -> "No articles match."
                                    else -> "No articles."
                                },
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                modifier = Modifier.padding(24.dp),
                            )
                        }
                    }
                    items(
                        articles.size,
                        key = { articles[it].id },
                    ) { i ->
                        SwipeableArticleRow(articles[i], style, feedTitles, onArticleClick, onToggleRead, onToggleStar)
                    }
                }
            }
        }
    }
}

/** A list row that toggles read when swiped start→end and starred when swiped end→start. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SwipeableArticleRow(
    row: ArticleRow,
    style: ListStyle,
    feedTitles: Map<Long, String>,
    onArticleClick: (Long) -> Unit,
    onToggleRead: (ArticleRow) -> Unit,
    onToggleStar: (ArticleRow) -> Unit,
) {
    val current = rememberUpdatedState(row)
    val toggleRead by rememberUpdatedState(onToggleRead)
    val toggleStar by rememberUpdatedState(onToggleStar)
    val stateRef = remember { arrayOfNulls<SwipeToDismissBoxState>(1) }
    val minTravelPx = with(LocalDensity.current) { 56.dp.toPx() }
    val confirm = remember(minTravelPx) {
        DismissValueChange(stateRef, minTravelPx, { toggleRead(it) }, { toggleStar(it) }, current)
    }
    val state = rememberSwipeToDismissBoxState(
        confirmValueChange = confirm,
        positionalThreshold = remember { DismissOffsetFactor() },
    )
    stateRef[0] = state
    SwipeToDismissBox(state = state, backgroundContent = { SwipeBackground(state, row) }) {
        ArticleRowContent(style, row, feedTitles, onArticleClick)
    }
}

/** Waits one frame so the field is attached, then moves focus (and the keyboard) to it. */
internal suspend fun focusSearchField(fr: FocusRequester) {
    withFrameNanos { }
    fr.requestFocus()
}

/** The search field's frame: a placeholder while empty, then the text itself. */
@Composable
internal fun SearchDecoration(query: String, innerTextField: @Composable () -> Unit) {
    Box {
        if (query.isEmpty()) {
            BasicText(
                text = "Search articles",
                style = MaterialTheme.typography.bodyLarge.copy(color = MaterialTheme.colorScheme.onSurfaceVariant),
            )
        }
        innerTextField()
    }
}

@Composable
internal fun ClearIcon() {
    Icon(Icons.Default.Close, contentDescription = "Close search")
}

@Composable
internal fun MenuIcon() {
    Icon(Icons.Default.Menu, contentDescription = "Open drawer")
}

/** The unread total beside 'All articles'; nothing when there is none. */
@Composable
internal fun AllArticlesBadge(count: Int) {
    if (count > 0) Text(count.toString(), style = MaterialTheme.typography.labelMedium)
}

/** A group or 'Ungrouped' row in the drawer: selecting it filters to its feeds. */
@Composable
internal fun DrawerSectionHeader(title: String, unreadCount: Int, selected: Boolean, onClick: () -> Unit) {
    NavigationDrawerItem(
        label = { Text(title, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        selected = selected,
        onClick = onClick,
        modifier = Modifier.padding(horizontal = 12.dp),
        badge = { AllArticlesBadge(unreadCount) },
    )
}

/** One feed in the drawer, with its favicon when favicons are on and its unread count. */
@Composable
internal fun FeedDrawerItem(
    feed: FeedEntity,
    unreadCounts: Map<Long, Int>,
    filter: ArticleFilter,
    onSelect: (FeedEntity?) -> Unit,
    indented: Boolean,
) {
    val showFavicons = LocalSettings.current.showFavicons
    NavigationDrawerItem(
        label = { Text(feed.title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        selected = filter.feedId == feed.id,
        onClick = { onSelect(feed) },
        icon = if (showFavicons) ({ Favicon(feed.siteUrl, 18.dp) }) else null,
        badge = { AllArticlesBadge(unreadCounts[feed.id] ?: 0) },
        modifier = Modifier.padding(start = if (indented) 28.dp else 12.dp, end = 12.dp),
    )
}

@Composable
private fun DrawerLabel(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.fillMaxWidth().padding(start = 28.dp, end = 28.dp, top = 16.dp, bottom = 8.dp),
    )
}
