/*
 * Runs Miniflux and Fever sync through FeedRepository against a sync server started as a separate
 * process, whose one feed is /feed.xml on a local TestHttpServer. Each test instance starts that
 * process on a free port, reads the port from its first output line and uses a fresh in-memory
 * database. Tests seed local rows and enable sync. They then check the local rows, and the server
 * side through MinifluxApi or FeverApi, after a refreshAll has pushed local read and star changes.
 */
package io.priratia.feedstand.net

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.priratia.feedstand.Settings
import io.priratia.feedstand.TestHttpServer
import io.priratia.feedstand.data.AppDatabase
import io.priratia.feedstand.data.FeedEntity
import io.priratia.feedstand.data.FeedRepository
import io.priratia.feedstand.data.GroupEntity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Miniflux and Fever sync against the stand-in server (stubs/sync_server.py), which reads its feed from a TestHttpServer. */
@RunWith(AndroidJUnit4::class)
class SyncStandInTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val db = Room.inMemoryDatabaseBuilder(ctx, AppDatabase::class.java).allowMainThreadQueries().build()
    private val repo = FeedRepository(db, Settings(ctx))
    /**
     * /feed.xml carries items a and b and is the feed the sync server is given. /local.xml, with
     * item c, is known only locally until a sync pushes it.
     */
    private val feeds = TestHttpServer()
        .serve("/feed.xml", rss("Sample", "a", "b"), "application/rss+xml")
        .serve("/local.xml", rss("Local", "c"), "application/rss+xml")
    /**
     * Port 0 lets the process pick a free port. Its stderr goes to the test output, while stdout
     * stays piped so the port can be read from it.
     */
    private val stub = ProcessBuilder(
        "python3", "stubs/sync_server.py", "--port", "0", "--token", "tok", "--user", "reader",
        "--password", "pw", "--feed", feeds.url("/feed.xml"),
    ).redirectError(ProcessBuilder.Redirect.INHERIT).start()
    /**
     * readLine blocks until the process prints its port, so this field is set only after that
     * first line arrives.
     */
    private val base = "http://127.0.0.1:" + stub.inputStream.bufferedReader().readLine().trim()

    @After
    fun close() {
        // The sync process is stopped before the feed server it reads from is closed.
        stub.destroy()
        feeds.close()
        db.close()
    }

    /**
     * single throws unless exactly one article, across all feeds, has this link.
     */
    private suspend fun article(link: String) =
        db.feeds().all().flatMap { db.articles().allForFeedFull(it.id) }.single { it.link == link }

    @Test
    fun minifluxSyncBringsFeedsAndPushesReadAndStar() = runBlocking {
        db.feeds().insert(FeedEntity(url = feeds.url("/local.xml"), title = "Mine", addedAt = 0))
        // enableSync returns the user name the server holds for the token, and it accepts the base
        // address with a trailing slash.
        assertEquals("reader", repo.enableSync("$base/", "tok"))

        // The local feed keeps its own title "Mine" rather than the channel title "Local", and the
        // server's feed arrives beside it.
        assertEquals(listOf("Mine", "Sample"), db.feeds().all().map { it.title })
        assertTrue(db.feeds().all().all { it.remoteId != null })
        val api = MinifluxApi(base, "tok")
        // The local feed was pushed to the server under its local title.
        assertEquals(setOf("Mine", "Sample"), api.feeds().map { it.title }.toSet())
        val a = article("https://example.org/a")
        val c = article("https://example.org/c")
        assertEquals(false, a.isRead)

        repo.setRead(a.id, true)
        repo.setStarred(c.id, true)
        // Read and star changes are checked on the server only after refreshAll has run.
        repo.refreshAll()
        assertEquals(true, api.entry(a.remoteId!!).read)
        assertEquals(true, api.entry(c.remoteId!!).starred)
        // b was never touched, so its unread state shows that only a's change was sent.
        assertEquals(false, api.entry(article("https://example.org/b").remoteId!!).read)
    }

    @Test
    fun minifluxSeedingThatFailsToPushStaysOnForTheNextSync() = runBlocking {
        // A group still linked to a category of another server: pushing the feed into it fails.
        val group = db.groups().insert(GroupEntity(name = "Tech", remoteId = 99))
        // The feed uses the server's own feed URL but has a local title, and it sits in a group
        // whose remoteId 99 matches no category on this server.
        db.feeds().insert(FeedEntity(url = feeds.url("/feed.xml"), title = "Mine", addedAt = 0, groupId = group))
        repo.enableSync("$base/", "tok")

        // Only the server's feed exists, so the push into category 99 failed.
        assertEquals("Sample", MinifluxApi(base, "tok").feeds().single().title)
        // The keep-local flag stays set, so the next sync tries seeding again.
        assertTrue(repo.settings.mfKeepLocalOnFirstSync)
    }

    @Test
    fun feverSyncBringsFeedsAndPushesReadAndStar() = runBlocking {
        val mf = MinifluxApi(base, "tok")
        // The server's feed is first put in a new category, so the Fever sync has a group to bring
        // across.
        mf.updateFeed(mf.feeds().single().id, categoryId = mf.createCategory("News").id)
        repo.enableFeverSync("$base/fever/", "reader", "pw")

        val feed = db.feeds().all().single()
        assertEquals("Sample", feed.title)
        assertEquals("News", db.groups().byId(feed.groupId!!)!!.name)
        val a = article("https://example.org/a")
        val b = article("https://example.org/b")

        repo.setRead(a.id, true)
        repo.setStarred(b.id, true)
        repo.refreshAll()
        // The Fever key is derived from the same user name and password that enableFeverSync was
        // given.
        val api = FeverApi("$base/fever", FeverApi.apiKeyFor("reader", "pw"))
        // a was pushed as read and b as saved, and b is still unread on the server.
        assertEquals(setOf(b.remoteId), api.unreadItemIds())
        assertEquals(setOf(b.remoteId), api.savedItemIds())
        // The local flags survive the pull that the refresh makes.
        assertEquals(true, db.articles().byId(a.id)!!.isRead)
        assertEquals(true, db.articles().byId(b.id)!!.isStarred)
    }

    private companion object {
        /**
         * Each item letter serves as its guid and as the last path segment of its link, so
         * article() can find the item by link.
         */
        fun rss(title: String, vararg items: String) = """<?xml version="1.0"?><rss version="2.0"><channel>
            <title>$title</title><link>https://example.org/</link>""" + items.joinToString("") {
            "<item><title>Item $it</title><link>https://example.org/$it</link><guid>$it</guid><description>Text $it</description></item>"
        } + "</channel></rss>"
    }
}
