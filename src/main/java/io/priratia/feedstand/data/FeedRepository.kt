package io.priratia.feedstand.data

import android.content.Context
import coil.Coil
import coil.request.ImageRequest
import io.priratia.feedstand.Settings
import io.priratia.feedstand.extract.ContentExtractor
import io.priratia.feedstand.feed.FeedParser
import io.priratia.feedstand.feed.OpmlEntry
import io.priratia.feedstand.feed.ParsedItem
import io.priratia.feedstand.net.FeedCandidate
import io.priratia.feedstand.net.FeverApi
import io.priratia.feedstand.net.Http
import io.priratia.feedstand.net.HttpResult
import io.priratia.feedstand.net.MinifluxApi
import java.security.MessageDigest
import kotlinx.coroutines.coroutineScope
import org.json.JSONException
import org.jsoup.Jsoup

/** First image src in the article HTML; only values starting with "http" are returned. */
fun firstImageUrl(html: String): String? =
    Jsoup.parse(html).selectFirst("img[src]")?.attr("src")?.takeIf { it.startsWith("http") }

/** Flattened plain-text rendering of article HTML. */
fun plainText(html: String): String = Jsoup.parse(html).text().replace('\n', ' ').trim()

/** A short article summary (first 300 chars of the plain-text body). */
fun articleSummary(html: String): String = plainText(html).take(300)

/** SHA-256 of the UTF-8 bytes of [input], as lowercase hex. */
fun sha256Hex(input: String): String = MessageDigest.getInstance("SHA-256")
    .digest(input.toByteArray(Charsets.UTF_8))
    .joinToString("") { "%02x".format(it) }

/** Maximum length of the stored search text. */
const val SEARCH_TEXT_CAP = 20_000

/**
 * Fills [ArticleEntity.searchText] and [ArticleEntity.contentHash] from the best available HTML
 * (full content preferred, else the feed body). [ArticleEntity.contentHash] hashes the feed
 * body's plain text and is null when that is missing or empty.
 */
fun ArticleEntity.withDerivedText(): ArticleEntity {
    // With neither HTML present the article is returned unchanged, keeping any earlier derived
    // fields.
    val html = fullContentHtml ?: contentHtml ?: return this
    // Search text follows full content, but the hash below follows only the feed body, so fetching
    // full content does not change it.
    val text = plainText(html)
    // When the chosen HTML is the feed body itself, its plain text is reused instead of parsing
    // twice.
    val feedText = contentHtml?.let { if (it === html) text else plainText(it) }
    return copy(
        searchText = text.take(SEARCH_TEXT_CAP),
        contentHash = feedText?.takeIf { it.isNotEmpty() }?.let { sha256Hex(it) },
    )
}

/**
 * App-facing data layer over the local database, with optional Miniflux or
 * Fever sync. Mutations apply locally at once and are queued for push while a
 * remote account is linked.
 */
class FeedRepository(
    private val db: AppDatabase,
    val settings: Settings,
    private val context: Context? = null   // for image prefetch
) {
    companion object {
        /** The single "Saved" pseudo-feed that holds all saved articles. Its URL is
         *  synthetic and skipped by refresh. */
        const val SAVED_FEED_URL: String = "feedstand:saved"
    }

    private fun api(): MinifluxApi? =
        if (settings.mfEnabled && settings.mfServerUrl.isNotBlank() && settings.mfToken.isNotBlank())
            MinifluxApi(settings.mfServerUrl, settings.mfToken) else null

    /** Any remote reader account (Miniflux or Fever) is linked. */
    private val syncActive: Boolean
        get() = settings.mfEnabled || settings.feverEnabled

    /**
     * Refresh every source. With a remote account linked, the remote is synced
     * first and then only feeds without a remote id are fetched locally;
     * otherwise every feed is fetched. [onProgress] reports 0–1 across both phases.
     *
     * Returns total new + incoming unread articles.
     */
    suspend fun refreshAll(onProgress: ((Float) -> Unit)? = null): Int {
        var total = 0
        if (syncActive) {
            val incoming = if (settings.mfEnabled) {
                MinifluxSync(db, settings).sync()
            } else {
                FeverSync(db, settings).sync()
            }
            total += incoming.newUnreadByFeed.values.sumOf { it.size }
            // Star rules apply to newly synced unread articles too.
            val arrived = incoming.newUnreadByFeed.values.flatten()
            applyStarRules(arrived)
            onProgress?.invoke(0.6f)
            // Feeds mirrored from the remote are fetched by the sync above.
            val rssToFetch = db.feeds().all().filter { it.remoteId == null }
            total += refreshConcurrently(rssToFetch, base = 0.6f, span = 0.4f, onProgress = onProgress)
            return total
        }
        total += refreshConcurrently(db.feeds().all(), base = 0f, span = 1f, onProgress = onProgress)
        return total
    }

    private suspend fun refreshConcurrently(
        feeds: List<FeedEntity>,
        base: Float,
        span: Float,
        onProgress: ((Float) -> Unit)?
    ): Int = coroutineScope {
        // At most settings.fetchConcurrency feeds are fetched at once.
        refreshFeedsConcurrently(this@FeedRepository, feeds, onProgress, base, span)
    }

    suspend fun refreshFeed(feed: FeedEntity): RefreshOutcome {
        // The Saved pseudo-feed has no URL to fetch — it only receives saved articles.
        if (feed.url == SAVED_FEED_URL) return RefreshOutcome.NotModified
        val now = System.currentTimeMillis()
        return try {
            when (val result = Http.get(feed.url, feed.etag, feed.lastModified)) {
                is HttpResult.NotModified -> {
                    db.feeds().markFetched(feed.id, feed.etag, feed.lastModified, now)
                    RefreshOutcome.NotModified
                }
                is HttpResult.Success -> {
                    val parsed = FeedParser.parse(result.body, feed.url)
                    if (feed.title.isBlank() || feed.title == feed.url) {
                        if (parsed.title.isNotBlank()) db.feeds().rename(feed.id, parsed.title)
                    }
                    val entities = parsed.items.map { it.toEntity(feed.id, now) }
                    val inserted = db.articles().insertAll(entities)
                    val newIds = inserted.filter { it != -1L }
                    // Duplicates (guid already stored) are the update-detection
                    // signal: compare their fresh content with what we have.
                    val duplicates = entities.filterIndexed { i, _ -> inserted[i] == -1L }
                    if (duplicates.isNotEmpty()) {
                        detectContentUpdates(feed.id, duplicates, now)
                    }
                    db.feeds().markFetched(feed.id, result.etag, result.lastModified, now)
                    applyStarRules(newIds)
                    settings.articleRetention.takeIf { it > 0 }?.let { db.articles().prune(feed.id, it, false) }
                    RefreshOutcome.Updated(newIds.size, newIds)
                }
            }
        } catch (e: Exception) {
            val msg = (e.message ?: e::class.java.simpleName).take(200)
            db.feeds().markError(feed.id, msg, now)
            RefreshOutcome.Failed(msg)
        }
    }

    /**
     * Compares the content fingerprint of re-delivered articles with the stored
     * one and applies the new content when it changed.
     */
    private suspend fun detectContentUpdates(feedId: Long, items: List<ArticleEntity>, now: Long) {
        val have = db.articles().hashesFor(feedId).associateBy { it.guidHash }
        for (incoming in items) {
            val incomingHash = incoming.contentHash ?: continue
            val old = have[incoming.guidHash] ?: continue
            val oldHash = old.contentHash
            if (oldHash == incomingHash) continue
            if (oldHash == null) {
                // No stored fingerprint yet: just record it.
                db.articles().setContentHash(old.id, incomingHash)
                continue
            }
            db.articles().applyContentUpdate(
                old.id, incoming.contentHtml, incoming.summaryText,
                incoming.searchText, incomingHash, now
            )
        }
    }

    suspend fun backfillSearchIndex() {
        if (settings.searchBackfilled) return
        for (id in db.articles().needingSearchText()) {
            val article = db.articles().byId(id) ?: continue
            val html = article.fullContentHtml ?: article.contentHtml
            // Fall back to the summary when the HTML has no text.
            val text = html?.let { plainText(it) }.orEmpty()
                .ifEmpty { article.summaryText }
            if (text.isNotEmpty())
                db.articles().setSearchText(id, text.take(SEARCH_TEXT_CAP),
                    article.contentHtml?.let { plainText(it) }?.takeIf(String::isNotEmpty)
                        ?.let { sha256Hex(it) })
        }
        settings.updateSearchBackfilled(true)
    }

    // ---- Star rules -------------------------------------------------------------

    /** Star every new article that matches a star rule. */
    suspend fun applyStarRules(newIds: List<Long>) {
        if (newIds.isEmpty()) return
        val starRules = db.muteRules().allOnce().filter { it.kind == MuteRuleEntity.KIND_STAR }
        if (starRules.isEmpty()) return
        // Query in chunks of 500 ids.
        for (chunk in newIds.chunked(500)) db.articles().rowsFor(chunk).forEach { row ->
            if (starRules.any { it.matches(row.feedId, row.title) }) setStarred(row.id, true)
        }
    }

    /** Pairs each new visible article with the phrase of the first notify rule
     *  it matches. */
    suspend fun alertMatches(newIds: List<Long>): List<Pair<NewArticleRow, String>> {
        if (newIds.isEmpty()) return emptyList()
        val notifyRules = db.muteRules().allOnce().filter { it.kind == MuteRuleEntity.KIND_NOTIFY }
        if (notifyRules.isEmpty()) return emptyList()
        val out = mutableListOf<Pair<NewArticleRow, String>>()
        for (chunk in newIds.chunked(500)) db.articles().visibleRowsFor(chunk).forEach { row ->
            val rule = notifyRules.firstOrNull { it.matches(row.feedId, row.title) }
            if (rule != null) out.add(row to rule.phrase)
        }
        return out
    }

    // ---- Mutations ------------------------------------------------------------

    suspend fun setRead(articleId: Long, read: Boolean) {
        db.articles().setRead(articleId, read)
        enqueueOp(articleId, if (read) "read" else "unread")
    }

    suspend fun setStarred(articleId: Long, starred: Boolean) {
        db.articles().setStarred(articleId, starred)
        enqueueOp(articleId, if (starred) "star" else "unstar")
    }

    /** Marks the selected articles read locally; with a remote account linked,
     *  a read op is queued first for each unread remote article. */
    suspend fun markAllRead(feedId: Long?, groupId: Long?, ungroupedOnly: Boolean = false) {
        if (syncActive) {
            val now = System.currentTimeMillis()
            db.articles().unreadRemoteIds(feedId, groupId, ungroupedOnly).forEach { remoteId ->
                db.syncOps().insert(SyncOpEntity(kind = "read", entryRemoteId = remoteId, createdAt = now))
            }
        }
        db.articles().markAllRead(feedId, groupId, ungroupedOnly)
    }

    private suspend fun enqueueOp(articleId: Long, kind: String) {
        if (!syncActive) return
        val article = db.articles().byId(articleId) ?: return
        val remoteId = article.remoteId ?: return // local-only article, nothing to sync
        db.syncOps().insert(SyncOpEntity(kind = kind, entryRemoteId = remoteId, createdAt = System.currentTimeMillis()))
    }

    // ---- Subscriptions --------------------------------------------------------

    /** Subscribe to a discovered candidate and pull its articles. */
    suspend fun addFeed(candidate: FeedCandidate): Long {
        val existing = db.feeds().byUrl(candidate.feedUrl)
        if (existing != null) return existing.id
        val api = api()
        if (api != null) {
            try {
                val remoteId = api.createFeed(candidate.feedUrl)
                val id = db.feeds().insert(FeedEntity(url = candidate.feedUrl,
                    title = candidate.title, siteUrl = candidate.siteUrl,
                    addedAt = System.currentTimeMillis(), remoteId = remoteId))
                MinifluxSync(db, settings).sync()
                if (id != -1L) return id
                return db.feeds().byUrl(candidate.feedUrl)?.id ?: -1L
            } catch (_: MinifluxApi.MinifluxException) {
                // A Miniflux error falls back to a local-only subscription.
            }
        }
        val id = db.feeds().insert(FeedEntity(url = candidate.feedUrl,
            title = candidate.title, siteUrl = candidate.siteUrl, addedAt = System.currentTimeMillis()))
        if (id == -1L) return db.feeds().byUrl(candidate.feedUrl)?.id ?: -1L
        db.feeds().byId(id)?.let { refreshFeed(it) }
        return id
    }

    /**
     * Delete a subscription. With Miniflux linked the server is asked first;
     * a failure there doesn't stop the local delete.
     */
    suspend fun deleteFeed(feed: FeedEntity) {
        val api = api()
        if (api != null && feed.remoteId != null) {
            try {
                api.deleteFeed(feed.remoteId)
            } catch (_: Exception) {
            }
        }
        db.feeds().delete(feed.id)
    }

    suspend fun renameFeed(feed: FeedEntity, title: String) {
        db.feeds().rename(feed.id, title)
        val api = api()
        if (api != null && feed.remoteId != null) {
            try {
                api.updateFeed(feed.remoteId, title)
            } catch (_: Exception) {
            }
        }
    }

    suspend fun createGroup(name: String): Long {
        db.groups().byName(name)?.let { return it.id }
        val api = api()
        val remoteId = if (api == null) null else try {
            api.createCategory(name).id
        } catch (_: Exception) {
            null
        }
        return db.groups().insert(GroupEntity(name = name, remoteId = remoteId))
    }

    /** Honor the folder and notify choices made right after a feed is added.
     *  The folder is only set when the feed has none yet. */
    suspend fun applyNewFeedOptions(feedId: Long, groupId: Long?, notifyNew: Boolean) {
        val feed = db.feeds().byId(feedId) ?: return
        if (groupId != null && feed.groupId == null) assignGroup(feed, groupId)
        if (notifyNew && !feed.notifyNew) db.feeds().setNotify(feedId, true)
    }

    suspend fun assignGroup(feed: FeedEntity, groupId: Long?) {
        // Local write always lands; the server is updated when both the feed
        // and the group have remote ids.
        db.feeds().setGroup(feed.id, groupId)
        val api = api() ?: return
        val remoteId = feed.remoteId ?: return
        val remoteCategory = groupId?.let { db.groups().byId(it)?.remoteId } ?: return
        try {
            api.updateFeed(remoteId, null, remoteCategory)
        } catch (_: Exception) {
        }
    }

    /**
     * Remove Miniflux linkage: turn sync off, reset the watermark and drop
     * queued sync ops.
     */
    suspend fun disableSync() {
        settings.updateMfEnabled(false)
        settings.updateMfWatermark(0)
        db.syncOps().clear()
    }

    /**
     * Link a Miniflux account: verify it, turn off Fever sync, push local groups
     * and feeds to the server, then sync. Returns the result of [MinifluxApi.me].
     */
    @Throws(JSONException::class)
    suspend fun enableSync(serverUrl: String, token: String, keepLocal: Boolean = true): String {
        val api = MinifluxApi(serverUrl, token)
        val me = api.me()
        if (settings.feverEnabled) disableFeverSync(clearIds = true)
        settings.updateMfServer(serverUrl.trim().trimEnd('/'), token.trim())
        settings.updateMfEnabled(true)
        settings.updateMfWatermark(0)
        settings.updateMfKeepLocal(keepLocal)

        // Push local groups that don't exist server-side.
        db.groups().allOnce().filter { it.remoteId == null }.forEach { g ->
            try {
                val category = api.createCategory(g.name)
                db.groups().setRemoteId(g.id, category.id)
            } catch (_: Exception) {
            }
        }
        // Push local feeds that don't exist server-side. The Saved pseudo-feed is
        // never pushed.
        val now = System.currentTimeMillis()
        for (feed in db.feeds().all().filter { it.remoteId == null && it.url != SAVED_FEED_URL }) {
            val remoteFeedId: Long
            val categoryId: Long?
            try {
                remoteFeedId = api.createFeed(feed.url)
                db.feeds().setRemoteId(feed.id, remoteFeedId)
                categoryId = feed.groupId?.let { db.groups().byId(it)?.remoteId }
            } catch (e: Exception) {
                // Record feeds the server refused.
                db.feeds().markError(feed.id,
                    "Not synced: ${(e.message ?: "server refused").take(150)}", now)
                continue
            }
            if (categoryId == null) continue
            try {
                api.updateFeed(remoteFeedId, null, categoryId)
            } catch (_: Exception) {
            }
        }
        MinifluxSync(db, settings).sync()
        return me
    }

    suspend fun enableFeverSync(endpoint: String, username: String, password: String) {
        val key = FeverApi.apiKeyFor(username.trim(), password)
        val api = FeverApi(endpoint, key)
        api.verify()
        if (settings.mfEnabled) {
            disableSync()
            clearAllRemoteIds()
        }
        settings.updateFeverServer(endpoint.trim().trimEnd('/'), key)
        settings.updateFeverSinceId(0)
        settings.updateFeverEnabled(true)
        FeverSync(db, settings).sync()
    }

    suspend fun disableFeverSync(clearIds: Boolean = false) {
        settings.updateFeverEnabled(false)
        settings.updateFeverSinceId(0)
        db.syncOps().clear()
        if (clearIds) clearAllRemoteIds()
    }

    /** Drop every remote id mapping (articles, feeds, groups). */
    private suspend fun clearAllRemoteIds() {
        db.articles().clearRemoteIds()
        db.feeds().clearRemoteIds()
        db.groups().clearRemoteIds()
    }

    // ---- OPML import ------------------------------------------------------------

    suspend fun importOpml(entries: List<OpmlEntry>): Int {
        val now = System.currentTimeMillis()
        val createdGroups = mutableMapOf<String, Long>()
        var added = 0
        for (e in entries) {
            // Feeds already subscribed are skipped, so importing the same file twice adds nothing.
            if (db.feeds().byUrl(e.url) != null) continue
            val groupId = e.group?.let { name -> createdGroups[name] ?: createGroup(name).also { createdGroups[name] = it } }
            val id = db.feeds().insert(FeedEntity(url = e.url, title = e.title ?: e.url,
                siteUrl = e.siteUrl, groupId = groupId, addedAt = now))
            if (id != -1L) added++
        }
        return added
    }

    // ---- Save article (clip) ----------------------------------------------------

    /**
     * Fetch [pageUrl], extract its content with [ContentExtractor] and store the
     * result in the "Saved" pseudo-feed. Returns true on success, false on any
     * fetch or extraction failure.
     */
    suspend fun saveArticle(pageUrl: String): Boolean {
        return try {
            val result = Http.get(pageUrl)
            if (result !is HttpResult.Success) return false
            val html = ContentExtractor.extract(result.body, result.finalUrl) ?: return false
            val title = try {
                val t = Jsoup.parse(result.body).title().ifBlank { null }
                t ?: result.finalUrl
            } catch (_: Exception) {
                result.finalUrl
            }
            val now = System.currentTimeMillis()
            val feedId = savedFeedId(now)
            val entity = ArticleEntity(
                feedId = feedId,
                guidHash = sha256Hex("saved|${result.finalUrl}"),
                link = result.finalUrl,
                title = title,
                author = null,
                publishedAt = now,
                summaryText = articleSummary(html),
                contentHtml = html,
                fullContentHtml = html,
                thumbnailUrl = firstImageUrl(html),
                fetchedAt = now
            )
            db.articles().insertAll(listOf(entity.withDerivedText()))
            prefetchImages(html)
            true
        } catch (_: Exception) {
            false
        }
    }

    /** Returns the id of the Saved pseudo-feed, creating it on first use. */
    private suspend fun savedFeedId(now: Long): Long {
        db.feeds().byUrl(SAVED_FEED_URL)?.let { return it.id }
        return db.feeds().insert(FeedEntity(url = SAVED_FEED_URL, title = "Saved", siteUrl = null, addedAt = now))
    }

    // ---- Full-content fetch -----------------------------------------------------

    /**
     * Returns full extracted content for [article], fetching the page once when
     * [ArticleEntity.fullContentHtml] is missing, and stores it together with its
     * search text. Returns null on any failure.
     */
    suspend fun ensureFullContent(article: ArticleEntity): String? {
        article.fullContentHtml?.let { return it }          // already fetched
        val link = article.link ?: return null              // no URL to fetch
        return try {
            val result = Http.get(link)
            if (result !is HttpResult.Success) return null
            val html = ContentExtractor.extract(result.body, result.finalUrl) ?: return null
            db.articles().setFullContent(article.id, html, plainText(html).take(SEARCH_TEXT_CAP))
            prefetchImages(html)
            html
        } catch (_: Exception) {
            null
        }
    }

    /** Enqueue an image prefetch in Coil for up to 20 distinct <img src> URLs in
     *  [html]. Only srcs starting with "http" are queued.
     *  No-op when [context] is null. */
    private fun prefetchImages(html: String) {
        val ctx = context ?: return
        Jsoup.parse(html).select("img[src]")
            .mapNotNull { el -> el.attr("src").takeIf { it.startsWith("http") } }
            .distinct()
            .take(20)
            .let { urls ->
                if (urls.isEmpty()) return@let
                val loader = Coil.imageLoader(ctx)
                urls.forEach { url ->
                    val req = ImageRequest.Builder(ctx).data(url).build()
                    loader.enqueue(req)
                }
            }
    }

    private fun ParsedItem.toEntity(feedId: Long, now: Long): ArticleEntity {
        val html = contentHtml ?: summaryHtml
        return ArticleEntity(
            feedId = feedId,
            guidHash = sha256Hex(guid ?: link ?: "$title|$publishedAt"),
            link = link,
            title = title,
            author = author,
            publishedAt = publishedAt ?: now,
            summaryText = html?.let { articleSummary(it) }.orEmpty(),
            contentHtml = contentHtml ?: summaryHtml,
            thumbnailUrl = thumbnailUrl ?: html?.let { firstImageUrl(it) },
            fetchedAt = now
        ).withDerivedText()
    }

}
