package io.priratia.feedstand.ui

import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import io.priratia.feedstand.LocalSettings
import io.priratia.feedstand.data.AppDatabase
import io.priratia.feedstand.data.ArticleEntity
import io.priratia.feedstand.data.FeedEntity
import io.priratia.feedstand.data.FeedRepository
import io.priratia.feedstand.reader.Block
import io.priratia.feedstand.reader.Playback
import io.priratia.feedstand.reader.articleBlocks
import io.priratia.feedstand.reader.htmlToBlocks
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import java.text.DateFormat
import java.util.Date

/**
 * This is the embedded-body length in characters below which the full text is preferred.
 */
private const val SHORT_CONTENT_CHARS = 500

/** A full-width, vertically centered, tappable row. */
@Composable
private fun OptionRow(
    label: String,
    palette: ReaderPalette,
    styles: ReaderTextStyles,
    onClick: () -> Unit,
) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = 20.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, style = styles.body.copy(color = palette.link))
    }
}

@Composable
private fun OptionDivider(palette: ReaderPalette) {
    androidx.compose.material3.HorizontalDivider(
        modifier = Modifier.padding(horizontal = 20.dp),
        color = palette.rule,
    )
}

/**
 * The reading surface is a horizontal pager: swiping moves to the previous /
 * next article in the list the reader was opened from. The pager stops at each
 * end of the list (no wrap-around). Each page is an [ArticlePage] — a
 * single-article reader with its own toolbar, body, and footer.
 */
@Composable
fun ReaderScreen(
    articleIds: List<Long>,
    startIndex: Int,
    database: AppDatabase,
    repository: FeedRepository,
    onBack: () -> Unit,
    onOpenStyle: () -> Unit = {},
    onCurrentArticleChange: (Long?) -> Unit = {},
) {
    val pagerState =
        rememberPagerState(
            initialPage = startIndex.coerceIn(0, (articleIds.size - 1).coerceAtLeast(0)),
            pageCount = { articleIds.size },
        )
    // Tell the host which article the pager is focused on, so its navigation
    // tracks paging.
    LaunchedEffect(pagerState.currentPage) {
        // getOrNull reports null, not an exception, when the list is empty or the page is past its
        // end.
        onCurrentArticleChange(articleIds.getOrNull(pagerState.currentPage))
    }
    // Clear the visible article when the pager leaves composition.
    DisposableEffect(Unit) {
        // The key is Unit, so this fires only when the pager leaves composition, not on each page
        // change.
        onDispose { onCurrentArticleChange(null) }
    }

    // Page indices come from pageCount, so articleIds[page] stays within the list.
    HorizontalPager(state = pagerState) { page ->
        ArticlePage(
            articleId = articleIds[page],
            db = database,
            repository = repository,
            onBack = onBack,
            onDisplayOptions = onOpenStyle,
        )
    }
}

/**
 * A single article — the reader page. Holds its own back/options toolbar,
 * body (lazy-rendered from the content HTML), and footer; used as one
 * page of the [ReaderScreen] pager.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ArticlePage(
    articleId: Long,
    db: AppDatabase,
    repository: FeedRepository,
    onBack: () -> Unit,
    onDisplayOptions: () -> Unit = {},
) {
    // Style, palette and text styles are read each composition, so a settings change re-themes
    // open pages. The palette change also rebuilds the blocks.
    val readerStyle = LocalSettings.current.readerStyle
    val palette = resolveReaderPalette(readerStyle.theme)
    val styles = rememberReaderTextStyles(readerStyle, palette)
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // These states are remembered per page, so each pager page holds its own article, full-text
    // and loading state.
    val article = remember { mutableStateOf<ArticleEntity?>(null) }
    val feed = remember { mutableStateOf<FeedEntity?>(null) }
    val fullHtml = remember { mutableStateOf<String?>(null) }
    val showingFull = remember { mutableStateOf(false) }
    val loadingFull = remember { mutableStateOf(false) }
    val fullFailed = remember { mutableStateOf(false) }
    // Whether this article is the one being read aloud; passed to the toolbar
    // actions.
    val speakingThis = Playback.speaking && Playback.articleId == articleId

    // Load the row, mark it read, and fall back to the full text when the
    // embedded content is short.
    LaunchedEffect(articleId) {
        val a = db.articles().byId(articleId)
        article.value = a
        // This runs before the null check, so the id is marked read even when no row was found.
        repository.setRead(articleId, true)
        if (a == null) return@LaunchedEffect

        fullHtml.value = a.fullContentHtml
        val feedRow = db.feeds().byId(a.feedId)
        feed.value = feedRow
        // A missing feed row counts as allowing the automatic fetch.
        val autoFull = feedRow?.autoFullText ?: true
        // A missing body counts as length 0, so it is "short". With the limit at 500, a 499-char
        // body is short and a 500-char body is kept.
        val hasEmbedded = (a.contentHtml?.length ?: 0) >= SHORT_CONTENT_CHARS

        // The first branch wins when both apply. A cached full text is shown without a fetch even
        // if the feed disallows fetching.
        when {
            // Full text already cached and the embedded body is short → show it
            // (no network).
            a.fullContentHtml != null && !hasEmbedded -> showingFull.value = true

            // Content is too short AND the feed allows fetching: try to fall
            // back to the full text.
            autoFull && !hasEmbedded && a.link != null -> {
                // A fetch needs a link; without one the short embedded body stays.
                loadFull(scope, loadingFull, repository, fullHtml, showingFull, fullFailed, a)
            }
            // otherwise keep the embedded content
        }
    }

    // The full text is used only when it is both selected and present. Otherwise the embedded HTML
    // (possibly null) is used, which yields an empty block list.
    val content = if (showingFull.value && fullHtml.value != null) fullHtml.value else article.value?.contentHtml
    // Blocks are rebuilt only when the HTML, the palette or the base link changes. The link
    // resolves relative URLs and is read from the same state used as a key.
    val blocks = remember(content, palette, article.value?.link) {
        content?.let {
            htmlToBlocks(
                html = it,
                baseUrl = article.value?.link,
                linkColor = palette.link,
                codeBackground = palette.codeBackground,
            ) { url -> openInBrowser(context, url) }
        } ?: emptyList()
    }

    // The vanishing bar: scrolling the body up slides it out of view, scrolling
    // back down brings it back.
    val barHeight = 64.dp
    val barPx = with(LocalDensity.current) { barHeight.toPx() }
    val barOffset = remember { mutableFloatStateOf(0f) }
    val barScroll = remember {
        object : NestedScrollConnection {
            override fun onPreScroll(
                available: Offset,
                source: NestedScrollSource,
            ): Offset {
                // A body scrolled upward delivers a negative y, which pushes the bar up. The
                // offset stays within -barPx..0. At a barPx of 168, two -100 scrolls give -100 and
                // then -168, not -200.
                barOffset.floatValue =
                    (barOffset.floatValue + available.y).coerceIn(-barPx, 0f)
                // Nothing is consumed, so the list still receives the full scroll while the bar
                // moves.
                return Offset.Zero
            }
        }
    }
    val topBar: @Composable () -> Unit = {
        TopAppBar(
            title = {},
            navigationIcon = { BackButton(onBack, palette) },
            actions = { ReaderToolbarActions(speakingThis, context, blocks, onDisplayOptions, scope, repository, article, palette) },
            // No window insets of its own; the Scaffold padding already places
            // the bar below the status bar.
            windowInsets = WindowInsets(left = 0.dp),
            colors = TopAppBarDefaults.topAppBarColors(containerColor = palette.background),
        )
    }

    // The toolbar is floated over the body rather than passed to the Scaffold;
    // the body is inset by the Scaffold's padding.
    Scaffold(
        modifier = Modifier.nestedScroll(barScroll),
        containerColor = palette.background,
    ) { innerPadding ->
        val articleVal = article.value ?: return@Scaffold

        // The header and footer get the same column width as the blocks.
        val columnWidth = readerStyle.contentWidth.maxDp.dp
        // Reopen at the saved spot: the block before the saved one, unless the
        // reader was near the top. Keyed on the article.
        val initialIndex =
            remember(articleVal.id) {
                (articleVal.scrollIndex - 1).takeIf { articleVal.scrollIndex > 2 }
            }
        // Start the list at the saved scroll position.
        val listState =
            remember(articleVal.id) {
                // The state is created once per article id, so recompositions don't reset the
                // position. A new id starts from that row's saved index and offset.
                LazyListState(
                    firstVisibleItemIndex = articleVal.scrollIndex,
                    firstVisibleItemScrollOffset = articleVal.scrollOffset,
                )
            }
        LaunchedEffect(articleVal.id) {
            trackScrollPosition(listState, db, articleVal)
        }
        // Drive the bar offset from the list's scrolling.
        val topPadding = innerPadding.calculateTopPadding()
        LaunchedEffect(articleVal.id) {
            updateBarOffset(listState, barPx, barOffset)
        }
        // Reading progress through the article: the fraction of items read up
        // to the end of the last visible one.
        val progress by remember(articleVal.id) {
            androidx.compose.runtime.derivedStateOf {
                val info = listState.layoutInfo
                if (info.totalItemsCount == 0) {
                    0f
                } else {
                    // The index counts every list item, including the header and footer. With 10
                    // items and the last visible at index 3, progress is 4/10 = 0.4. When nothing
                    // is visible, the default of 0 still yields 1/total.
                    val readTo = (info.visibleItemsInfo.lastOrNull()?.index ?: 0) + 1
                    (readTo.toFloat() / info.totalItemsCount).coerceIn(0f, 1f)
                }
            }
        }
        Box(Modifier.fillMaxSize()) {
            Box(
                Modifier
                    .padding(
                        top = topPadding,
                        bottom = innerPadding.calculateBottomPadding(),
                    )
                    .fillMaxSize(),
            ) {
                // Fade scrolling text out at the bottom instead of showing the
                // hard list edge — overlays the body.
                Box(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .height(28.dp)
                        .zIndex(1f)
                        .background(
                            Brush.verticalGradient(listOf(Color.Transparent, palette.background)),
                        ),
                )
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    // Start the body just under the floating (vanishing) bar so
                    // it has something to scroll under and in from.
                    contentPadding = PaddingValues(top = barHeight),
                ) {
                    // The header block scrolls like any other, and the article's
                    // block list is windowed by LazyColumn.
                    item { articleHeader(columnWidth, articleVal, styles, palette, feed.value?.title) }
                    // A saved index at or beyond the current block count is dropped. This happens
                    // when the body switched between embedded and full text after it was saved.
                    articleBlocks(blocks, styles, palette, columnWidth, initialIndex?.takeIf { it < blocks.size })
                    item {
                        articleFooter(columnWidth, blocks, styles, palette, loadingFull, articleVal, context, scope, repository, onBack, db, showingFull, fullHtml, fullFailed, feed)
                    }
                }
            }

            // The vanishing top bar, floated over the body. It slides up out of
            // frame via graphicsLayer as barOffset goes to -barPx.
            Box(
                Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .padding(top = topPadding)
                    .graphicsLayer { translationY = barOffset.floatValue }
                    .zIndex(2f),
            ) { topBar() }

            // Opaque backdrop over the status-bar area, with the reading-progress
            // line along its bottom edge.
            Box(
                Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .height(topPadding)
                    .background(palette.background)
                    .zIndex(3f),
            ) {
                // The width follows progress, so the line grows across the top edge as the reader
                // advances.
                Box(
                    Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth(progress)
                        .height(2.dp)
                        .graphicsLayer {
                            // Visible only as the bar leaves the frame: 0 at
                            // rest, 1 when the bar is fully hidden. (The guard
                            // covers barPx = 0.)
                            alpha = if (barPx > 0f) -barOffset.floatValue / barPx else 0f
                        }
                        .background(palette.link),
                )
            }
        }
    }
}

/** Opens [url] in a Custom Tab; failures are ignored. */
private fun openInBrowser(
    context: android.content.Context,
    url: String,
) {
    // Any exception from building or launching the intent is swallowed; the tap then does nothing.
    try {
        CustomTabsIntent
            .Builder()
            .build()
            .launchUrl(context, Uri.parse(url))
    } catch (_: Exception) {
        // no browser available — ignore
    }
}

/**
 * Fetch the article's full text and show it. No-ops if a fetch is already in
 * flight; on failure sets [fullFailed] and leaves the embedded text in place.
 */
private fun loadFull(
    scope: CoroutineScope,
    loadingFull: MutableState<Boolean>,
    repository: FeedRepository,
    fullHtml: MutableState<String?>,
    showingFull: MutableState<Boolean>,
    fullFailed: MutableState<Boolean>,
    article: ArticleEntity,
) {
    // This prevents two concurrent fetches from a repeated tap or a relaunched effect. The flag is
    // set before launching, so a second call in the same frame also returns.
    if (loadingFull.value) return
    loadingFull.value = true
    scope.launch {
        val html = repository.ensureFullContent(article)
        if (html != null) {
            fullHtml.value = html
            showingFull.value = true
        } else {
            // Only the failure flag is set. showingFull and any cached full text are left as they
            // were.
            fullFailed.value = true
        }
        // The flag is cleared after either outcome, so a retry is allowed.
        loadingFull.value = false
    }
}

/**
 * Save the reading position each time a scroll comes to rest, so reopening the article resumes
 * there. Only settled positions are written: the position the list clamps to while the body is
 * still short (before the full text arrives) is not a place the reader stopped.
 */
private suspend fun trackScrollPosition(
    listState: LazyListState,
    db: AppDatabase,
    article: ArticleEntity,
) {
    snapshotFlow { listState.isScrollInProgress }
        .filter { !it }
        // The first value is the idle state before any scroll.
        .drop(1)
        .collect {
            db.articles().setScrollPosition(
                article.id,
                listState.firstVisibleItemIndex,
                listState.firstVisibleItemScrollOffset,
            )
        }
}

/**
 * Keep the vanishing bar in step with the list when the list moves without a drag (a restored
 * position, a fling settling at the top, a body swap): at the top of the article the bar can be
 * hidden no further than the list has scrolled, so it is fully shown at the start.
 */
private suspend fun updateBarOffset(
    listState: LazyListState,
    barPx: Float,
    barOffset: MutableFloatState,
) {
    snapshotFlow { listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset }
        .collect { (index, offset) ->
            if (index == 0) {
                barOffset.floatValue = barOffset.floatValue.coerceAtLeast(-offset.toFloat()).coerceIn(-barPx, 0f)
            }
        }
}

/** Feed name, title, and byline with the publication date, on the reader's content rail. */
@Composable
private fun articleHeader(
    maxWidth: Dp,
    article: ArticleEntity,
    styles: ReaderTextStyles,
    palette: ReaderPalette,
    feedTitle: String? = null,
) {
    Box(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        Column(Modifier.widthIn(max = maxWidth).fillMaxWidth().padding(top = 8.dp, bottom = 24.dp)) {
            feedTitle?.takeIf { it.isNotBlank() }?.let {
                Text(it.uppercase(), style = styles.caption.copy(color = palette.link), modifier = Modifier.padding(bottom = 8.dp))
            }
            Text(article.title, style = styles.heading(1))
            // publishedAt 0 means the feed gave no date.
            val date =
                article.publishedAt.takeIf { it > 0 }?.let {
                    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(it))
                }
            val byline = listOfNotNull(article.author?.takeIf { it.isNotBlank() }, date).joinToString(" · ")
            if (byline.isNotEmpty()) {
                Text(byline, style = styles.caption, modifier = Modifier.padding(top = 10.dp))
            }
            Box(Modifier.padding(top = 20.dp).width(56.dp).height(1.dp).background(palette.rule))
        }
    }
}

/**
 * Under the body: the switch between the feed's text and the full text (with its loading and
 * failure states), the original page, mark unread, delete, and the feed's auto-full-text choice.
 */
@Composable
private fun articleFooter(
    maxWidth: Dp,
    blocks: List<Block>,
    styles: ReaderTextStyles,
    palette: ReaderPalette,
    loadingFull: MutableState<Boolean>,
    article: ArticleEntity,
    context: Context,
    scope: CoroutineScope,
    repository: FeedRepository,
    onBack: () -> Unit,
    db: AppDatabase,
    showingFull: MutableState<Boolean>,
    fullHtml: MutableState<String?>,
    fullFailed: MutableState<Boolean>,
    feed: MutableState<FeedEntity?>,
) {
    Box(
        modifier = Modifier.fillMaxWidth().padding(start = 4.dp, end = 4.dp, top = 24.dp, bottom = 48.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        // The rows' own 20dp padding lines their text up with the body's rail.
        Column(Modifier.widthIn(max = maxWidth + 40.dp).fillMaxWidth()) {
            if (blocks.isEmpty() && !loadingFull.value) {
                Text(
                    "This article has no text.",
                    style = styles.caption,
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 14.dp),
                )
            }
            when {
                loadingFull.value ->
                    Text(
                        "Loading full text…",
                        style = styles.body.copy(color = palette.muted),
                        modifier = Modifier.padding(horizontal = 20.dp, vertical = 14.dp),
                    )
                showingFull.value && fullHtml.value != null ->
                    OptionRow("Show the feed's text", palette, styles) { showingFull.value = false }
                fullHtml.value != null ->
                    OptionRow("Show full text", palette, styles) { showingFull.value = true }
                article.link != null -> {
                    if (fullFailed.value) {
                        Text(
                            "Couldn't load the full text.",
                            style = styles.caption,
                            modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 14.dp),
                        )
                    }
                    OptionRow(if (fullFailed.value) "Try full text again" else "Load full text", palette, styles) {
                        fullFailed.value = false
                        loadFull(scope, loadingFull, repository, fullHtml, showingFull, fullFailed, article)
                    }
                }
            }
            article.link?.let { link ->
                OptionDivider(palette)
                OptionRow("Open original", palette, styles) { openInBrowser(context, link) }
            }
            OptionDivider(palette)
            OptionRow("Mark as unread", palette, styles) {
                scope.launch {
                    markArticleUnread(repository, article)
                    onBack()
                }
            }
            OptionDivider(palette)
            OptionRow("Delete article", palette, styles) {
                scope.launch {
                    deleteArticle(db, article, context)
                    onBack()
                }
            }
            feed.value?.let { f ->
                OptionDivider(palette)
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "Always load full text for ${f.title}",
                        style = styles.body.copy(color = palette.text),
                        modifier = Modifier.weight(1f),
                    )
                    Switch(
                        checked = f.autoFullText,
                        onCheckedChange = { enabled ->
                            scope.launch {
                                setAutoFullText(db, f, enabled)
                                feed.value = f.copy(autoFullText = enabled)
                            }
                        },
                    )
                }
            }
        }
    }
}
