package io.priratia.feedstand.work

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import io.priratia.feedstand.MainActivity
import io.priratia.feedstand.R

/** Builds and posts per-feed "N new articles" and phrase-match notifications. */
object Notifications {

    const val CHANNEL_ID = "new-articles"

    // We post one notification per feed, all grouped under a shared group key. Android only draws
    // a group's summary (the bundle header) when it's explicitly posted with group-summary=true,
    // so we keep our own summary notification in sync (see postSummary / cleanUpSummary).
    const val GROUP_KEY = "io.priratia.feedstand.NEW_ARTICLES"
    /**
     * Negative so it cannot clash with per-feed ids, which are positive feed ids, or with the 0
     * used by the test notification.
     */
    const val SUMMARY_ID = -1000

    /** Creates the notification channel (idempotent). */
    fun ensureChannel(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Recreating an existing channel leaves the user's importance setting as it is, so calling
        // this before every post is harmless.
        val channel = NotificationChannel(CHANNEL_ID, "New articles", NotificationManager.IMPORTANCE_DEFAULT)
        channel.description = "New posts on feeds you watch"
        nm.createNotificationChannel(channel)
    }

    /** Whether we're allowed to post notifications (Android 13+ requires the runtime permission). */
    fun hasPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Posts (or replaces) a notification for one feed's batch of new articles. The id is the feed
     * id, so repeated refreshes update the same notification rather than stacking.
     */
    fun notifyNewArticles(context: Context, feedId: Long, feedTitle: String, count: Int) {
        if (!hasPermission(context)) return
        ensureChannel(context)

        // The request code is the feed id so each feed gets its own PendingIntent; sharing one
        // code with FLAG_UPDATE_CURRENT would let the last feed's extras overwrite the others.
        val openIntent = PendingIntent.getActivity(
            context, feedId.toInt(),
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val markReadIntent = Intent(context, NotificationActionReceiver::class.java).apply {
            action = NotificationActionReceiver.ACTION_MARK_FEED_READ
            putExtra(NotificationActionReceiver.EXTRA_FEED_ID, feedId)
        }
        // Same request-code scheme as the open intent, so every "Mark read" action carries its own
        // feed id extra.
        val markReadPending = PendingIntent.getBroadcast(
            context, feedId.toInt(),
            markReadIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_feedstand)
            .setContentTitle(feedTitle)
            .setContentText(if (count == 1) "1 new article" else "$count new articles")
            .setContentIntent(openIntent)
            .addAction(0, "Mark read", markReadPending)
            .setAutoCancel(true)
            .setGroup(GROUP_KEY)
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY)
            .build()

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Long feed ids are truncated by toInt, so ids above Int range could collide with other
        // notifications.
        nm.notify(feedId.toInt(), notification)
    }

    /**
     * Posts a notification for a single article whose title matched a Content Alert phrase. Uses a
     * distinct id range from the per-feed notifications (100_000_000-based vs raw feed ids) so
     * they don't collide.
     */
    fun notifyPhraseMatch(
        context: Context,
        articleId: Long,
        feedTitle: String,
        articleTitle: String,
        phrase: String,
    ) {
        if (!hasPermission(context)) return
        ensureChannel(context)

        // Request codes here come from article ids and can coincide with a feed id used by
        // notifyNewArticles; both target MainActivity with no extras, so sharing one PendingIntent
        // changes nothing.
        val openIntent = PendingIntent.getActivity(
            context, articleId.toInt(),
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_feedstand)
            .setContentTitle("“$phrase” — $feedTitle")
            .setContentText(articleTitle)
            .setStyle(NotificationCompat.BigTextStyle().bigText(articleTitle))
            .setContentIntent(openIntent)
            .setAutoCancel(true)
            .setGroup(GROUP_KEY)
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY)
            .build()

        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Article ids are reduced modulo 1_000_000, so ids 5 and 1_000_005 both map to 100_000_005
        // and replace each other.
        nm.notify(100_000_000 + (articleId % 1_000_000).toInt(), notification)
    }

    /**
     * Posts (or updates) the headline summary notification for the group. It's what makes the
     * collapsed group render as one bundled row and is the top-level target that opens the app.
     * A stable id means repeated refreshes update it in place rather than stacking.
     */
    fun postSummary(context: Context) {
        if (!hasPermission(context)) return
        ensureChannel(context)
        val openIntent = PendingIntent.getActivity(
            context, SUMMARY_ID,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val summary = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_feedstand)
            .setContentTitle("New articles")
            .setContentText("New posts on feeds you watch")
            .setContentIntent(openIntent)
            .setGroup(GROUP_KEY)
            .setGroupSummary(true)
            .setAutoCancel(true)
            .build()
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(SUMMARY_ID, summary)
    }

    /**
     * Posts a sample feed notification plus the summary so the user can test that alerts are
     * arriving.
     */
    fun notifyTest(context: Context) {
        // Feed id 0 routes the "Mark read" action to the receiver's dismiss-only branch instead of
        // touching the database.
        notifyNewArticles(
            context, feedId = 0L,
            feedTitle = "Test — a watched feed", count = 3,
        )
        postSummary(context)
    }

    /**
     * If no feeds remain in the group other than the summary and the one being cancelled, cancel
     * the headline summary too — otherwise it would linger (with no children behind it) after the
     * last child is dismissed or marked read.
     */
    fun cleanUpSummary(nm: NotificationManager, cancelledId: Int) {
        // activeNotifications may still list the notification just cancelled, so it is excluded by
        // id as well as the summary itself.
        val remainingChildren = nm.activeNotifications.count {
            it.id != SUMMARY_ID && it.id != cancelledId &&
                it.notification.group == GROUP_KEY
        }
        // Zero remaining children means only the summary would be left showing, so it is removed
        // too.
        if (remainingChildren == 0) nm.cancel(SUMMARY_ID)
    }
}
