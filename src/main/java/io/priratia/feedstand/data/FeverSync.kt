package io.priratia.feedstand.data

import io.priratia.feedstand.Settings
import io.priratia.feedstand.net.FeverApi
import io.priratia.feedstand.net.FvItem
import kotlin.coroutines.cancellation.CancellationException

/**
 * Syncs Feedstand with a Fever-API server.
 * Same contract as [MinifluxSync]: pull remote structure and items into the local
 * database, and write the user's local actions back. Item pulls are incremental
 * via the stored since id.
 */
class FeverSync(
    private val db: AppDatabase,
    private val settings: Settings
) {
    suspend fun sync(): MinifluxSync.SyncResult {
        // If any setting is missing, the result reports an error without contacting the server.
        if (!settings.feverEnabled || settings.feverEndpoint.isBlank() || settings.feverApiKey.isBlank()) {
            return MinifluxSync.SyncResult(emptyMap(), "Sync not configured")
        }
        val api = FeverApi(settings.feverEndpoint, settings.feverApiKey)

        // The order matters: reconcileState overwrites local read/star flags from the server, so
        // reapply must run after it or unsent local actions would be lost.
        return try {
            // 1) flush local actions up first
            val undrained = drainOps(api)

            // 2) pull remote structure
            pullGroups(api)
            pullFeeds(api)

            // 3) pull items incrementally (tracks the new id high-water mark)
            val newArticleIds = pullItems(api)

            // 4) reconcile read/star: server is source of truth for ids it knows
            reconcileState(api)

            // 5) re-apply only the ops that didn't reach the server
            reapply(undrained)

            MinifluxSync.SyncResult(newArticleIds, null)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any failure in a later step discards the new article ids. The message is capped at
            // 200 characters and falls back to the exception class name.
            MinifluxSync.SyncResult(emptyMap(), (e.message ?: e.javaClass.simpleName).take(200))
        }
    }

    /** Pushes queued ops to the server and returns the ones that didn't get through. */
    private suspend fun drainOps(api: FeverApi): List<SyncOpEntity> {
        val ops = db.syncOps().all()
        if (ops.isEmpty()) return emptyList()
        val drained = HashSet<Long>()
        try {
            for (op in ops) {
                // Unknown kinds are skipped without being marked drained, so they stay queued and
                // come back in the undrained list.
                val action = when (op.kind) {
                    "read" -> "read"
                    "unread" -> "unread"
                    "star" -> "saved"
                    "unstar" -> "unsaved"
                    else -> continue
                }
                api.markItem(op.entryRemoteId, action)
                drained.add(op.id)
            }
        } catch (e: Exception) {
            // stop at first failure; the rest stay queued for the next sync.
        }
        // Only ops that reached the server are removed, so progress made before a failure is kept
        // and never resent.
        drained.forEach { db.syncOps().delete(it) }
        return ops.filter { it.id !in drained }
    }

    /** Re-apply ops that didn't reach the server to the local DB, so the state
     * pulled from the server doesn't override them. */
    private suspend fun reapply(undrained: List<SyncOpEntity>) {
        for (op in undrained) {
            // Ops for articles not in the local database are skipped.
            val article = db.articles().byRemoteId(op.entryRemoteId) ?: continue
            when (op.kind) {
                "read" -> db.articles().setRead(article.id, true)
                "unread" -> db.articles().setRead(article.id, false)
                "star" -> db.articles().setStarred(article.id, true)
                "unstar" -> db.articles().setStarred(article.id, false)
            }
        }
    }

    private suspend fun pullGroups(api: FeverApi) {
        for (g in api.groups()) {
            val existingByRemote = db.groups().byRemoteId(g.id)
            if (existingByRemote != null) {
                if (existingByRemote.name != g.title) {
                    db.groups().rename(existingByRemote.id, g.title)
                }
                continue
            }
            // local-only group with the same name gets linked; otherwise insert.
            val existingByName = db.groups().byName(g.title)
            // A name match is linked only if it has no remote id yet; a group with the same name
            // already linked elsewhere gets a second group inserted.
            if (existingByName != null && existingByName.remoteId == null) {
                db.groups().setRemoteId(existingByName.id, g.id)
            } else {
                db.groups().insert(GroupEntity(name = g.title, remoteId = g.id))
            }
        }
    }

    private suspend fun pullFeeds(api: FeverApi) {
        val (feeds, feedGroups) = api.feeds()
        val seenRemoteIds = feeds.map { it.id }.toSet()
        val now = System.currentTimeMillis()
        for (f in feeds) {
            val groupRemoteId = feedGroups[f.id]
            // If the feed's group isn't in the local database, the feed ends up with no group.
            val groupId = groupRemoteId?.let { db.groups().byRemoteId(it)?.id }
            // A feed is matched by remote id first, then by url, so an existing local subscription
            // is reused instead of duplicated.
            val existing = db.feeds().byRemoteId(f.id)
                ?: db.feeds().byUrl(f.feedUrl).also { byUrl ->
                    // user already subscribed to this url locally → link them
                    if (byUrl != null && byUrl.remoteId == null) db.feeds().setRemoteId(byUrl.id, f.id)
                }
            if (existing == null) {
                db.feeds().insert(
                    FeedEntity(
                        url = f.feedUrl,
                        title = f.title,
                        siteUrl = f.siteUrl,
                        addedAt = now,
                        groupId = groupId,
                        remoteId = f.id
                    )
                )
            } else {
                // A blank server title never replaces an existing local title.
                if (existing.title != f.title && f.title.isNotBlank()) db.feeds().rename(existing.id, f.title)
                if (existing.groupId != groupId) db.feeds().setGroup(existing.id, groupId)
            }
        }
        // unsubscribe locally anything the server no longer has
        for (local in db.feeds().all()) {
            val remoteId = local.remoteId ?: continue
            // Feeds with no remote id are local-only and are never deleted here.
            if (remoteId !in seenRemoteIds) db.feeds().delete(local.id)
        }
    }

    private suspend fun pullItems(api: FeverApi): Map<Long, List<Long>> {
        val newByFeed = HashMap<Long, MutableList<Long>>()
        var since = settings.feverSinceId
        var page = 0
        while (page < MAX_PAGES) {
            val items = api.itemsSince(since)
            if (items.isEmpty()) break
            for (item in items) {
                upsertItem(item)?.let { (feedId, localId) ->
                    newByFeed.getOrPut(feedId) { mutableListOf() }.add(localId)
                }
                // The since id tracks the highest item id seen so far, so the next itemsSince call
                // continues after this page.
                if (item.id > since) since = item.id
            }
            page++
            // a short page means there is nothing more to fetch
            if (items.size < 50) break
        }
        // The stored since id only ever moves forward, and it is saved only after all pages are
        // processed.
        if (since > settings.feverSinceId) settings.updateFeverSinceId(since)

        // honour the retention cap for synced feeds too
        val retention = settings.articleRetention
        if (retention > 0) {
            for (f in db.feeds().all()) {
                // Unread and starred articles survive pruning, so a feed can keep more than the
                // retention count.
                if (f.remoteId != null) db.articles().prune(f.id, retention, keepUnread = true)
            }
        }
        return newByFeed
    }

    /** Insert or update one Fever item. Returns (localFeedId, localArticleId) if newly added and unread. */
    private suspend fun upsertItem(item: FvItem): Pair<Long, Long>? {
        val feed = db.feeds().byRemoteId(item.feedId) ?: return null
        val now = System.currentTimeMillis()
        // already have this exact server item → nothing to do
        if (db.articles().byRemoteId(item.id) != null) return null
        if (item.url != null) {
            val existing = db.articles().byLink(feed.id, item.url)
            if (existing != null && existing.remoteId == null) {
                // collected locally first → adopt the remote id, and pull across
                // the server's read/star state
                db.articles().setRemoteId(existing.id, item.id)
                // This works because the remote id was set on the line above.
                db.articles().setStateByRemoteId(item.id, item.read, item.saved)
                return null
            }
        }
        val contentHtml = item.contentHtml
        val entity = ArticleEntity(
            feedId = feed.id,
            guidHash = "fv-" + item.id,
            link = item.url,
            title = item.title,
            author = item.author,
            publishedAt = item.createdAt ?: now,
            summaryText = contentHtml?.let { articleSummary(it) }.orEmpty(),
            contentHtml = contentHtml,
            // use the first inline image in the body as the article image
            thumbnailUrl = contentHtml?.let { firstImageUrl(it) },
            isRead = item.read,
            isStarred = item.saved,
            fetchedAt = now,
            remoteId = item.id
        )
        // An insert that yields no id is treated as not added, so it is never reported as new.
        val localId = db.articles().insertAll(listOf(entity.withDerivedText())).firstOrNull() ?: -1L
        // Only new unread items are reported; new items the server already marks read are stored
        // but not returned.
        return if (!item.read && localId != -1L) feed.id to localId else null
    }

    /** Fetch the authoritative unread/starred id sets and force local state to match. */
    private suspend fun reconcileState(api: FeverApi) {
        val unread = api.unreadItemIds()
        val starred = api.savedItemIds()
        for (a in db.articles().allSynced()) {
            // Read is derived from absence in the unread set, so every synced article the server
            // doesn't list as unread becomes read locally.
            val shouldRead = a.remoteId !in unread
            val shouldStar = a.remoteId in starred
            if (a.isRead != shouldRead) db.articles().setRead(a.id, shouldRead)
            if (a.isStarred != shouldStar) db.articles().setStarred(a.id, shouldStar)
        }
    }

    companion object {
        private const val MAX_PAGES = 20
    }
}
