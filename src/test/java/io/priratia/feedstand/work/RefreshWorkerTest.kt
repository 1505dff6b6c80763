/*
 * Runs RefreshWorker's doWork directly against a local TestHttpServer serving generated RSS, then
 * reads the posted notifications from the shadow NotificationManager. A feed flagged notifyNew
 * gets one notification counting its new items, an article matching a KIND_NOTIFY mute rule gets
 * its own, and a group summary is posted with them. Items already stored post nothing on a later
 * run. A feed whose fetch fails is recorded and skipped while the run still succeeds.
 */
package io.priratia.feedstand.work

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import io.priratia.feedstand.TestHttpServer
import io.priratia.feedstand.data.AppDatabase
import io.priratia.feedstand.data.MuteRuleEntity
import io.priratia.feedstand.freshDatabase
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class RefreshWorkerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = TestHttpServer()
    private lateinit var db: AppDatabase
    private val shadowNm get() = shadowOf(context.getSystemService(NotificationManager::class.java))

    @Before fun setUp() {
        db = freshDatabase(context)
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Closes the server after each test; each test instance creates its own.
     */
    @After fun tearDown() = server.close()

    /**
     * Builds an RSS 2.0 channel; item i gets link /a/i, guid "$title-$i" and day i + 1 after a
     * literal 0, so "01" for the first item, which keeps the day two digits only for up to nine
     * items. The guids are fixed per title, so a second run sees the same items.
     */
    private fun rss(title: String, vararg items: String) =
        """<?xml version="1.0" encoding="utf-8"?><rss version="2.0"><channel><title>$title</title>""" +
            "<link>${server.url("/")}</link>" + items.mapIndexed { i, it ->
                "<item><title>$it</title><link>${server.url("/a/$i")}</link><guid>$title-$i</guid>" +
                    "<pubDate>Mon, 0${i + 1} Dec 2026 10:00:00 GMT</pubDate><description>$it.</description></item>"
            }.joinToString("") + "</channel></rss>"

    /**
     * Builds the worker with the test builder and calls doWork inside runBlocking, so no
     * WorkManager scheduling is involved.
     */
    private fun runWorker(): ListenableWorker.Result =
        runBlocking { TestListenableWorkerBuilder<RefreshWorker>(context).build().doWork() }

    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    @Test fun watchedFeedAndNotifyRuleArePostedOnlyForNewArticles() {
        server.serve("/watched.xml", rss("Harbour Log", "Tide tables", "Ferry strike"), "application/rss+xml")
        server.serve("/quiet.xml", rss("Quiet Quay", "Lighthouse repainted", "Gulls"), "application/rss+xml")
        val watched = db.addFeed("Harbour Log", server.url("/watched.xml"), notifyNew = true)
        val quiet = db.addFeed("Quiet Quay", server.url("/quiet.xml"))
        // The lower-case phrase is expected to match "Lighthouse repainted" in the unwatched feed.
        runBlocking { db.muteRules().insert(MuteRuleEntity(phrase = "lighthouse", kind = MuteRuleEntity.KIND_NOTIFY)) }

        assertEquals(ListenableWorker.Result.success(), runWorker())

        val feedNote = shadowNm.getNotification(watched.toInt())
        assertEquals("Harbour Log", feedNote.title())
        assertEquals("2 new articles", feedNote.text())
        assertEquals("Mark read", feedNote.actions.single().title)
        // The unwatched feed gets no per-feed notification, only its rule match.
        assertNull(shadowNm.getNotification(quiet.toInt()))
        val lighthouseId = runBlocking { db.articles().widgetUnread(10) }.single { it.title == "Lighthouse repainted" }.id
        // Rule notifications use 100_000_000 plus the article id, so article 3 would get id
        // 100000003; the article id is found through widgetUnread.
        val ruleNote = shadowNm.getNotification(100_000_000 + lighthouseId.toInt())
        assertEquals("“lighthouse” — Quiet Quay", ruleNote.title())
        assertEquals("Lighthouse repainted", ruleNote.text())
        assertTrue(shadowNm.getNotification(Notifications.SUMMARY_ID).flags and Notification.FLAG_GROUP_SUMMARY != 0)
        // Three: the watched feed's notification, the rule match and the summary.
        assertEquals(3, shadowNm.allNotifications.size)

        // The same items again are not new: nothing is posted on the next run.
        context.getSystemService(NotificationManager::class.java)!!.cancelAll()
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertEquals(0, shadowNm.allNotifications.size)
    }

    @Test fun failingFeedDoesNotStopTheOthersOrTheRun() {
        server.route("/broken.xml") { TestHttpServer.Response(500, "down") }
        server.serve("/watched.xml", rss("Harbour Log", "Tide tables"), "application/rss+xml")
        val broken = db.addFeed("Broken", server.url("/broken.xml"), notifyNew = true)
        val watched = db.addFeed("Harbour Log", server.url("/watched.xml"), notifyNew = true)

        assertEquals(ListenableWorker.Result.success(), runWorker())

        assertNull(shadowNm.getNotification(broken.toInt()))
        assertEquals("1 new article", shadowNm.getNotification(watched.toInt()).text())
        // The HTTP 500 leaves a non-empty lastError on the feed while the run still returns
        // success.
        assertTrue(runBlocking { db.feeds().byId(broken) }!!.lastError!!.isNotEmpty())
    }
}
