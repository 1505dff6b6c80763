package io.priratia.feedstand.work

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import io.priratia.feedstand.Settings
import io.priratia.feedstand.data.AppDatabase
import io.priratia.feedstand.data.FeedRepository
import io.priratia.feedstand.widget.updateAllWidgets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Handles the "Mark read" action on a new-articles notification: marks every
 * unread article from that feed as read, refreshes the widgets, then dismisses
 * the notification.
 */
class NotificationActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_MARK_FEED_READ) return
        // A missing extra yields -1, and the test notification carries 0, so any id of zero or
        // below means there is no feed to mark read.
        val feedId = intent.getLongExtra(EXTRA_FEED_ID, -1L)
        if (feedId <= 0) {
            // No real feed behind it (e.g. the test notification): just dismiss it.
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.cancel(feedId.toInt())
            Notifications.cleanUpSummary(nm, feedId.toInt())
            return
        }

        // goAsync keeps the broadcast alive while the database work runs off the main thread;
        // finish must always be called, hence the finally block.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val db = AppDatabase.get(context.applicationContext)
                val repo = FeedRepository(db, Settings(context.applicationContext), context.applicationContext)
                // This runs before the notification is cancelled, so a failure here leaves the
                // notification in place.
                repo.markAllRead(feedId, null)
                updateAllWidgets(context.applicationContext)
                val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // Notifications use the feed id as their id (see Notifications.notifyNewArticles).
                nm.cancel(feedId.toInt())
                Notifications.cleanUpSummary(nm, feedId.toInt())
            } catch (_: Exception) {
                // Best-effort; nothing useful to surface from a broadcast receiver.
            } finally {
                pending.finish()
            }
        }
    }

    companion object {
        const val ACTION_MARK_FEED_READ = "io.priratia.feedstand.MARK_FEED_READ"
        const val EXTRA_FEED_ID = "feed_id"
    }
}
