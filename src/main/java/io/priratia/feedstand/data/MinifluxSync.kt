package io.priratia.feedstand.data

import io.priratia.feedstand.Settings
import io.priratia.feedstand.net.MfEntry
import io.priratia.feedstand.net.MinifluxApi
import kotlin.coroutines.cancellation.CancellationException

/**
 * Two-way sync engine for Miniflux. Phases:
 *  1. Drain pending state ops (user-driven read/star toggles queued while offline)
 *     so remote never beats local during pull.
 *  2. Pull categories → groups, feeds → subscriptions.
 *  3. Pull entries (incremental by `changed_after` watermark, or a paged backfill
 *     on first sync) into the existing articles table keyed by `mf-<remoteId>`.
 */
class MinifluxSync(
    private val db: AppDatabase,
    private val settings: Settings,
) {
    /** A local title or group that failed to reach Miniflux while seeding; seeding stays on. */
    private var seedingFailed = false

    data class SyncResult(
        /** feedId -> local article ids of newly-inserted unread rows, for notifications. */
        val newUnreadByFeed: Map<Long, List<Long>>,
        val error: String?,
    )

    suspend fun sync(): SyncResult {
        if (!settings.mfEnabled || settings.mfServerUrl.isBlank() || settings.mfToken.isBlank()) {
            return SyncResult(emptyMap(), "Sync not configured")
        }
        val api = MinifluxApi(settings.mfServerUrl, settings.mfToken)
        val keepLocal = settings.mfKeepLocalOnFirstSync
        return try {
            // Draining runs before any pull so queued local toggles reach the server first. The
            // returned ops are kept for the later reapply.
            val undrained = drainOps(api)
            pullCategories(api)
            pullFeeds(api, keepLocal)
            val inserted = pullEntries(api, keepLocal)
            if (keepLocal) {
                // Push this device's pre-existing state up now that the catalog
                // exists remotely, then stop seeding — later toggles sync normally.
                drainOps(api)
                // Cleared only when the whole sequence succeeds and every feed was pushed. If
                // anything throws or a push failed, seeding is tried again on the next sync.
                if (!seedingFailed) settings.updateMfKeepLocal(false)
            }
            // Re-apply ops that parked or failed: the pull may have just resurrected
            // the entry's old remote state over the user's local toggle.
            reapply(undrained)
            SyncResult(inserted, null)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The message is capped at 200 characters. An exception without a message falls back
            // to its class name.
            SyncResult(emptyMap(), (e.message ?: e.javaClass.simpleName).take(200))
        }
    }

    /** Push queued state ops; rows are deleted on success and kept on failure
     *  (e.g. transient network error → retry next sync). Returns the ops that
     *  did NOT drain, so crossed-state cases can be re-applied after the pull. */
    private suspend fun drainOps(api: MinifluxApi): List<SyncOpEntity> {
        val all = db.syncOps().all()
        if (all.isEmpty()) return emptyList()
        val drained = HashSet<Long>()
        try {
            // All "read" ops go before all "unread" ops, in batches of at most 100 ids per
            // request. 250 read ops therefore take three calls: 100, 100 and 50.
            for (kind in listOf("read", "unread")) {
                for (chunk in all.filter { it.kind == kind }.chunked(100)) {
                    api.setEntriesStatus(chunk.map { it.entryRemoteId }, kind)
                    // Ids are marked drained only after their batch call returns. A throw partway
                    // leaves that batch and everything after it queued.
                    chunk.forEach { drained.add(it.id) }
                }
            }
            // star/unstar toggle a single op; only toggle if remote state differs.
            // Verify with a single-entry fetch, one request per op.
            for (op in all.filter { it.kind == "star" || it.kind == "unstar" }) {
                val wantStarred = op.kind == "star"
                val current = api.entry(op.entryRemoteId)
                // Toggling without checking could flip an entry already in the wanted state.
                // Comparing against the fetched entry makes a repeated op harmless.
                if (current.starred != wantStarred) api.toggleBookmark(op.entryRemoteId)
                drained.add(op.id)
            }
        } catch (e: Exception) {
            // Stop at the first failure; ops not pushed yet stay queued.
        }
        // Deletes happen after the loop, so ops pushed before a failure are still removed.
        for (id in drained) db.syncOps().delete(id)
        return all.filter { it.id !in drained }
    }

    /** After pull, re-apply the user's still-queued intent locally over the
     *  state the pull just wrote. */
    private suspend fun reapply(undrained: List<SyncOpEntity>) {
        for (op in undrained) {
            // Ops for entries that have no local article yet are skipped.
            val article = db.articles().byRemoteId(op.entryRemoteId) ?: continue
            when (op.kind) {
                "read" -> db.articles().setRead(article.id, true)
                "unread" -> db.articles().setRead(article.id, false)
                "star" -> db.articles().setStarred(article.id, true)
                "unstar" -> db.articles().setStarred(article.id, false)
            }
        }
    }

    private suspend fun pullCategories(api: MinifluxApi) {
        for (cat in api.categories()) {
            val local = db.groups().byRemoteId(cat.id)
            if (local != null) {
                if (local.name != cat.title) db.groups().rename(local.id, cat.title)
                continue
            }
            // Name-match an existing unmapped group rather than create a duplicate.
            val byName = db.groups().byName(cat.title)
            // A same-named group that already carries a remote id is left alone, and a new group
            // is inserted beside it.
            if (byName != null && byName.remoteId == null) {
                db.groups().setRemoteId(byName.id, cat.id)
            } else {
                db.groups().insert(GroupEntity(name = cat.title, remoteId = cat.id))
            }
        }
    }

    private suspend fun pullFeeds(api: MinifluxApi, keepLocal: Boolean = false) {
        val remoteFeeds = api.feeds()
        val remoteIds = remoteFeeds.map { it.id }.toSet()
        val now = System.currentTimeMillis()
        for (mf in remoteFeeds) {
            val groupId = mf.categoryId?.let { db.groups().byRemoteId(it)?.id }
            // Adopt a pre-existing local feed with the same URL that isn't linked yet.
            val local = db.feeds().byRemoteId(mf.id)
                ?: db.feeds().byUrl(mf.feedUrl)?.also {
                    // A URL match that is already linked to another remote id is still used as
                    // local, but its link is not changed.
                    if (it.remoteId == null) db.feeds().setRemoteId(it.id, mf.id)
                }
            if (local == null) {
                db.feeds().insert(
                    FeedEntity(
                        url = mf.feedUrl, title = mf.title, siteUrl = mf.siteUrl,
                        addedAt = now, groupId = groupId, remoteId = mf.id,
                    )
                )
            } else if (keepLocal) {
                // Existing-updates-new: push local title and group to Miniflux,
                // creating the category remotely if needed.
                try {
                    // Feeds with no group, or a group id with no row, send a null category.
                    val remoteCategoryId = local.groupId?.let { db.groups().byId(it) }?.let { group ->
                        group.remoteId ?: api.createCategory(group.name).id
                            .also { db.groups().setRemoteId(group.id, it) }
                    }
                    // If createCategory succeeded and updateFeed then fails, the new remote id
                    // stays stored on the group.
                    api.updateFeed(mf.id, local.title, remoteCategoryId)
                } catch (e: Exception) {
                    // A failed remote update leaves this feed as it is until seeding runs again.
                    seedingFailed = true
                }
            } else {
                // A blank remote title never overwrites the local one.
                if (local.title != mf.title && mf.title.isNotBlank()) {
                    db.feeds().rename(local.id, mf.title)
                }
                if (local.groupId != groupId) {
                    db.feeds().setGroup(local.id, groupId)
                }
            }
        }
        // A feed removed in Miniflux is deleted locally.
        for (lf in db.feeds().all()) {
            val rid = lf.remoteId ?: continue
            if (rid !in remoteIds) {
                // Only linked feeds are candidates. Feeds with a null remoteId stay local-only and
                // are never deleted here.
                db.feeds().delete(lf.id)
            }
        }
    }

    private suspend fun pullEntries(api: MinifluxApi, keepLocal: Boolean = false): Map<Long, List<Long>> {
        val newByFeed = HashMap<Long, MutableList<Long>>()
        // Starts at the stored watermark so the saved value never moves backwards, even when a
        // pull returns nothing newer.
        var watermark = settings.mfWatermark

        // Fetches up to maxPages pages of the query, upserting every entry.
        suspend fun page(query: String, maxPages: Int): Long {
            var offset = 0
            repeat(maxPages) {
                val page = api.entries("$query&limit=$PAGE_SIZE&offset=$offset")
                for (mf in page.entries) {
                    upsertEntry(mf, keepLocal)?.let { (feedId, articleId) ->
                        newByFeed.getOrPut(feedId) { mutableListOf() }.add(articleId)
                    }
                    // Entries without changedAt do not move the watermark.
                    mf.changedAt?.let { if (it > watermark) watermark = it }
                }
                offset += PAGE_SIZE
                // A page shorter than PAGE_SIZE, or an offset at or past the server's total, means
                // the query is exhausted. With offset 500 and total 480 the loop stops after one
                // request.
                if (page.entries.size < PAGE_SIZE || offset >= page.total) return watermark
            }
            return watermark
        }

        // A zero watermark is the only signal of a first sync. Once any entry with a changedAt is
        // seen, later syncs take the incremental branch.
        if (settings.mfWatermark == 0L) {
            // First sync: backfill unreads and starred, then a small tail of
            // read items for history context.
            page("status=unread&order=published_at&direction=desc", INITIAL_UNREAD_PAGES)
            page("starred=true&order=published_at&direction=desc", INITIAL_STARRED_PAGES)
            page("order=published_at&direction=desc", 1)
        } else {
            // Incremental: everything that changed since the last watermark.
            // querySec is second-precision; dedup by remote_id absorbs overlap.
            val querySec = settings.mfWatermark / 1000
            page("changed_after=$querySec", INCREMENTAL_PAGES)
        }
        if (watermark > settings.mfWatermark) {
            // 60 s safety overlap: server clocks and second-precision `after`
            // timestamps mean we'd rather over-fetch than miss a boundary item.
            settings.updateMfWatermark(watermark - 60_000L)
        }

        // Apply the retention prune to Miniflux-backed feeds.
        val limit = settings.articleRetention
        if (limit > 0) {
            for (lf in db.feeds().all()) {
                if (lf.remoteId == null) continue
                // Runs only for feeds linked to Miniflux. A retention of 0 or below disables
                // pruning.
                db.articles().prune(lf.id, limit, true)
            }
        }

        return newByFeed
    }

    /** Returns (localFeedId, articleId) for any newly-inserted unread row, else null. */
    private suspend fun upsertEntry(e: MfEntry, keepLocal: Boolean = false): Pair<Long, Long>? {
        // Entries whose feed has no local link are dropped without counting as new.
        val localFeed = db.feeds().byRemoteId(e.feedId) ?: return null  // orphan; feed deleted
        val now = System.currentTimeMillis()

        // Already synced via this Miniflux ID? Update state if it differs.
        val existing = db.articles().byRemoteId(e.id)
        if (existing != null) {
            if (existing.isRead != e.read || existing.isStarred != e.starred) {
                // Remote state overwrites local here. Pending local toggles survive only because
                // the drain ran first and reapply runs after.
                db.articles().setStateByRemoteId(e.id, e.read, e.starred)
            }
            return null
        }

        // Otherwise match by article URL within the same feed.
        if (e.url != null) {
            val byLink = db.articles().byLink(localFeed.id, e.url)
            // Only unlinked rows are adopted, so one local article never takes two remote ids.
            if (byLink != null && byLink.remoteId == null) {
                db.articles().setRemoteId(byLink.id, e.id)
                if (keepLocal) {
                    // This entry now has a remote id, so this device's pre-existing
                    // state gets pushed up on drain instead of being adopted.
                    if (byLink.isRead != e.read) db.syncOps().insert(
                        SyncOpEntity(kind = if (byLink.isRead) "read" else "unread",
                            entryRemoteId = e.id, createdAt = now)
                    )
                    if (byLink.isStarred != e.starred) db.syncOps().insert(
                        SyncOpEntity(kind = if (byLink.isStarred) "star" else "unstar",
                            entryRemoteId = e.id, createdAt = now)
                    )
                } else {
                    db.articles().setStateByRemoteId(e.id, e.read, e.starred)
                }
                return null
            }
        }

        val summary = e.contentHtml?.let { articleSummary(it) } ?: ""
        val thumb = e.contentHtml?.let { firstImageUrl(it) }
        val newId = db.articles().insertAll(
            listOf(
                ArticleEntity(
                    feedId = localFeed.id,
                    guidHash = "mf-${e.id}",
                    link = e.url,
                    title = e.title,
                    author = e.author,
                    publishedAt = e.publishedAt ?: now,
                    summaryText = summary,
                    contentHtml = e.contentHtml,
                    thumbnailUrl = thumb,
                    isRead = e.read,
                    isStarred = e.starred,
                    fetchedAt = now,
                    remoteId = e.id,
                ).withDerivedText()
            )
        ).firstOrNull() ?: -1L
        // Only unread rows that were actually inserted are reported. A missing returned id maps to
        // -1 and is not counted.
        return if (!e.read && newId != -1L) localFeed.id to newId else null
    }

    companion object {
        private const val INCREMENTAL_PAGES = 10
        private const val INITIAL_STARRED_PAGES = 4
        private const val INITIAL_UNREAD_PAGES = 10
        /**
         * Gives at most 10 × 500 entries per incremental query, and 5 000 unread plus 2 000
         * starred plus 500 other entries on first sync.
         */
        private const val PAGE_SIZE = 500
    }
}
