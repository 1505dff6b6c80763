/*
 * Checks, under Robolectric, what tapping a notification's "Mark read" action does: tapMarkRead
 * sends the action's PendingIntent and idles the main looper, then the tests read the shadow
 * NotificationManager and a fresh database. Tapping a feed's notification marks only that feed's
 * articles read and cancels that notification. The group summary goes only with the last feed
 * notification, and the test notification is just dismissed. The first test polls with waitFor
 * instead of asserting right after each tap.
 */
package io.priratia.feedstand.work

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.priratia.feedstand.data.AppDatabase
import io.priratia.feedstand.freshDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class NotificationActionReceiverTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var db: AppDatabase
    /**
     * A getter, so each use looks the service up again from the context.
     */
    private val nm get() = context.getSystemService(NotificationManager::class.java)

    @Before fun setUp() {
        db = freshDatabase(context)
        // Runs before each test, so every test gets a new database and the notification permission
        // already granted.
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /** Taps the notification's only action as the system does: sends its PendingIntent. */
    private fun tapMarkRead(id: Int) {
        // The notification is looked up by id, which for feed notifications is the feed id as an
        // Int; single throws unless exactly one action is titled "Mark read".
        shadowOf(nm).getNotification(id).actions.single { it.title == "Mark read" }.actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Checks done every 20 ms and idles the main looper between checks so queued work can run;
     * after 10 seconds it fails with an IllegalStateException naming what.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test fun markReadMarksThatFeedReadAndClearsItsNotification() {
        val feed = db.addFeed("Harbour Log", notifyNew = true)
        val other = db.addFeed("Quiet Quay", notifyNew = true)
        val a = db.addArticle(feed, "Tide tables", 1_000)
        val b = db.addArticle(feed, "Ferry strike", 2_000)
        val c = db.addArticle(other, "Gulls", 3_000)
        Notifications.notifyNewArticles(context, feed, "Harbour Log", 2)
        Notifications.notifyNewArticles(context, other, "Quiet Quay", 1)
        Notifications.postSummary(context)

        tapMarkRead(feed.toInt())
        waitFor("the notification to go") { shadowOf(nm).getNotification(feed.toInt()) == null }

        // Expected: both articles of the tapped feed read, and the other feed's article untouched.
        val read = runBlocking { listOf(a, b, c).map { db.articles().byId(it)!!.isRead } }
        assertEquals(listOf(true, true, false), read)
        // Another feed's notification is still showing, so the group summary stays.
        assertNotNull(shadowOf(nm).getNotification(other.toInt()))
        assertNotNull(shadowOf(nm).getNotification(Notifications.SUMMARY_ID))

        tapMarkRead(other.toInt())
        waitFor("the summary to go") { shadowOf(nm).getNotification(Notifications.SUMMARY_ID) == null }
        assertEquals(true, runBlocking { db.articles().byId(c)!!.isRead })
        assertEquals(0, shadowOf(nm).allNotifications.size)
    }

    @Test fun testNotificationIsOnlyDismissed() {
        val feed = db.addFeed("Harbour Log")
        val a = db.addArticle(feed, "Tide tables", 1_000)
        Notifications.notifyTest(context)

        // Here the assertions follow the tap with no polling, and the existing article must stay
        // unread.
        tapMarkRead(0)

        assertNull(shadowOf(nm).getNotification(0))
        assertNull(shadowOf(nm).getNotification(Notifications.SUMMARY_ID))
        assertEquals(false, runBlocking { db.articles().byId(a)!!.isRead })
    }
}
