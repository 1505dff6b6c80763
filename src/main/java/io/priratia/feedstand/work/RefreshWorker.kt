/*
 * Runs a periodic background refresh that pulls new articles, posts notifications and updates
 * widgets. doWork either syncs with Miniflux or Fever and then refreshes only feeds with no remote
 * id, or refreshes every feed locally. Both paths collect new article ids into one list, which
 * then drives the keyword-alert scan. A summary notification follows only if any per-feed or
 * keyword notification was posted. The companion's schedule enqueues or cancels this worker under
 * one unique name, so rescheduling replaces the existing job.
 */
package io.priratia.feedstand.work

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import io.priratia.feedstand.RefreshInterval
import io.priratia.feedstand.Settings
import io.priratia.feedstand.data.AppDatabase
import io.priratia.feedstand.data.FeedRepository
import io.priratia.feedstand.data.FeverSync
import io.priratia.feedstand.data.MinifluxSync
import io.priratia.feedstand.data.RefreshOutcome
import io.priratia.feedstand.widget.updateAllWidgets
import java.util.concurrent.TimeUnit

/** Background refresh via WorkManager: either local per-feed refresh, or a Miniflux/Fever sync. */
class RefreshWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val db = AppDatabase.get(applicationContext)
        val settings = Settings(applicationContext)
        val repo = FeedRepository(db, settings, applicationContext)
        val newIds = mutableListOf<Long>()
        var anyNotified = false

        when {
            settings.mfEnabled || settings.feverEnabled -> {
                // When both services are enabled, Miniflux is used and Fever is not synced.
                val result = if (settings.mfEnabled) MinifluxSync(db, settings).sync()
                else FeverSync(db, settings).sync()
                // Star rules run on every article the remote sync reported as new unread, before
                // any notification is posted.
                repo.applyStarRules(result.newUnreadByFeed.values.flatten())
                // Locally-added feeds aren't part of the remote sync — refresh those the normal way.
                db.feeds().all().filter { it.remoteId == null }.forEach { feed ->
                    val outcome = repo.refreshFeed(feed)
                    if (outcome is RefreshOutcome.Updated) {
                        newIds += outcome.newArticleIds
                        if (feed.notifyNew) {
                            if (notifyVisible(db, feed.id, feed.title, outcome.newArticleIds)) anyNotified = true
                        }
                    }
                }
                // Each remote feed id is looked up again. An id with no matching feed row gets no
                // notification, but its articles still enter newIds for keyword alerts.
                result.newUnreadByFeed.forEach { (feedId, articleIds) ->
                    newIds += articleIds
                    db.feeds().byId(feedId)?.let { feed ->
                        if (feed.notifyNew) {
                            if (notifyVisible(db, feed.id, feed.title, articleIds)) anyNotified = true
                        }
                    }
                }
            }
            else -> {
                // With no remote service, every feed is refreshed. Outcomes other than Updated add
                // no ids and post nothing.
                db.feeds().all().forEach { feed ->
                    val outcome = repo.refreshFeed(feed)
                    if (outcome is RefreshOutcome.Updated) {
                        newIds += outcome.newArticleIds
                        if (feed.notifyNew) {
                            if (notifyVisible(db, feed.id, feed.title, outcome.newArticleIds)) anyNotified = true
                        }
                    }
                }
            }
        }

        // Keyword alerts scan whatever just arrived, whichever path brought it.
        val names = db.feeds().all().associate { it.id to it.title }
        // Titles come from the feed list read after refreshing, and a missing title becomes an
        // empty string. Each match gets its own notification.
        repo.alertMatches(newIds).forEach { (article, phrase) ->
            Notifications.notifyPhraseMatch(
                applicationContext, article.id, names[article.feedId].orEmpty(), article.title, phrase,
            )
            anyNotified = true
        }

        // The summary is posted only when at least one notification went out during this run.
        if (anyNotified) Notifications.postSummary(applicationContext)
        updateAllWidgets(applicationContext)
        // The worker returns success whatever the refresh outcomes were.
        return Result.success()
    }

    /** Posts a new-articles notification when any of [articleIds] is visible; returns whether one was posted. */
    private suspend fun notifyVisible(
        db: AppDatabase, feedId: Long, feedTitle: String, articleIds: List<Long>,
    ): Boolean {
        if (articleIds.isEmpty()) return false
        // Counts visible ids with at most 500 ids per query. For 1200 ids that means three queries
        // of 500, 500 and 200, and their counts are summed. The notification reports this visible
        // count, not articleIds.size.
        val visible = articleIds.chunked(500).sumOf { db.articles().visibleCount(it) }
        if (visible > 0) {
            Notifications.notifyNewArticles(applicationContext, feedId, feedTitle, visible)
            return true
        }
        return false
    }

    companion object {
        private const val WORK_NAME = "feedstand-refresh"

        fun schedule(context: Context, interval: RefreshInterval) {
            val wm = WorkManager.getInstance(context)
            // MANUAL cancels the scheduled job instead of enqueueing one.
            if (interval == RefreshInterval.MANUAL) {
                wm.cancelUniqueWork(WORK_NAME)
                return
            }
            // Wi-Fi-only maps to UNMETERED, which admits any unmetered network.
            val netType = if (Settings(context).refreshWifiOnly) NetworkType.UNMETERED
            else NetworkType.CONNECTED
            val request = PeriodicWorkRequest.Builder(
                RefreshWorker::class.java, interval.minutes, TimeUnit.MINUTES,
            )
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(netType)
                        .setRequiresBatteryNotLow(true)
                        .build()
                )
                .build()
            // UPDATE changes the existing job's spec in place rather than cancelling it, so a new
            // interval or constraints apply to the same unique work.
            wm.enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, request)
        }
    }
}
