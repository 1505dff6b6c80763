package io.priratia.feedstand.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.priratia.feedstand.Settings
import io.priratia.feedstand.TestHttpServer
import io.priratia.feedstand.deleteSavedSearch
import io.priratia.feedstand.freshDatabase
import io.priratia.feedstand.saveSearch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DataLayerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = TestHttpServer()
    private lateinit var db: AppDatabase
    private val settings by lazy { Settings(context) }
    private val repo by lazy { FeedRepository(db, settings, context) }

    @Before fun setUp() { db = freshDatabase(context) }

    @After fun tearDown() {
        server.close()
        db.close()
    }

    private fun rss(vararg items: Pair<String, String>) =
        """<?xml version="1.0"?><rss version="2.0"><channel><title>Harbour Log</title><link>${server.url("/")}</link>""" +
            items.mapIndexed { i, (title, body) ->
                "<item><title>$title</title><link>${server.url("/a/$i")}</link><guid>g-$title</guid>" +
                    "<pubDate>Mon, 0${i + 1} Dec 2026 10:00:00 GMT</pubDate><description>$body</description></item>"
            }.joinToString("") + "</channel></rss>"

    private fun addFeed(url: String = server.url("/feed.xml")) =
        runBlocking { db.feeds().insert(FeedEntity(url = url, title = url, addedAt = 0)) }

    private fun addArticle(feedId: Long, title: String, read: Boolean = false, starred: Boolean = false,
                           publishedAt: Long = 1_000, body: String = "<p>$title</p>") = runBlocking {
        db.articles().insertAll(listOf(ArticleEntity(
            feedId = feedId, guidHash = title, link = server.url("/story"), title = title, author = null,
            publishedAt = publishedAt, summaryText = title, contentHtml = body, thumbnailUrl = null,
            isRead = read, isStarred = starred, fetchedAt = publishedAt,
        ).withDerivedText())).single()
    }

    @Test fun freshDatabaseOpensAndUpgradePassesRoomSchemaCheck() = runBlocking {
        db.feeds().all(); db.articles().unreadTotal(); db.groups().allOnce(); db.syncOps().all()
        db.muteRules().allOnce(); db.savedSearches().allOnce()
        val feed = addFeed()
        addArticle(feed, "Tide tables")
        db.close()
        // Step back to version 10, where a feed could hold one item twice, and let MIGRATION_10_11
        // rebuild it; Room then checks every table against the entities and throws on any difference.
        SQLiteDatabase.openDatabase(context.getDatabasePath("feedstand.db").path, null, SQLiteDatabase.OPEN_READWRITE).use {
            it.execSQL("DROP TABLE filtered_out")
            it.execSQL("ALTER TABLE feeds DROP COLUMN faviconUrl")
            it.execSQL("ALTER TABLE feeds DROP COLUMN isMuted")
            it.execSQL("DROP INDEX index_articles_feedId_guidHash")
            it.execSQL("CREATE INDEX index_articles_feedId_guidHash ON articles (feedId, guidHash)")
            it.execSQL("CREATE TEMP TABLE copy AS SELECT * FROM articles")
            it.execSQL("UPDATE copy SET id = id + 100, title = 'Tide tables again'")
            it.execSQL("INSERT INTO articles SELECT * FROM copy")
            it.version = 10
        }
        db = freshDatabase(context)
        assertEquals(listOf("Tide tables"), db.articles().allForFeedFull(feed).map { it.title })
        assertEquals(listOf(UnreadCount(feed, 1)), db.feeds().observeUnreadCounts().first())
        assertEquals(listOf("Tide tables"), db.articles().search("tide").first().map { it.title })
    }

    @Test fun refreshingTwiceStoresEachItemOnceAndPicksUpAChangedItem() = runBlocking {
        var body = rss("Tide tables" to "High water at noon.", "Ferry news" to "Boats run late.")
        server.route("/feed.xml") { TestHttpServer.Response(body = body, contentType = "application/rss+xml") }
        val feedId = addFeed()
        val progress = mutableListOf<Float>()
        assertEquals(2, repo.refreshAll { progress += it })
        assertEquals(1f, progress.last())
        assertEquals("Harbour Log", db.feeds().byId(feedId)!!.title)

        body = rss("Tide tables" to "High water moved to one.", "Ferry news" to "Boats run late.")
        assertEquals(0, repo.refreshAll())
        val stored = db.articles().allForFeedFull(feedId).associateBy { it.title }
        assertEquals(setOf("Tide tables", "Ferry news"), stored.keys)
        assertEquals("High water moved to one.", stored.getValue("Tide tables").contentHtml)
        assertTrue(stored.getValue("Tide tables").updatedAt > 0)
        assertEquals(0L, stored.getValue("Ferry news").updatedAt)
    }

    @Test fun unreadCountsHonourMuteAndKeepRules() = runBlocking {
        val a = addFeed("http://a.invalid/")
        val b = addFeed("http://b.invalid/")
        addArticle(a, "Ferry timetable"); addArticle(a, "Ferry strike"); addArticle(a, "Tide tables")
        addArticle(a, "Ferry read", read = true)
        addArticle(b, "Gulls"); addArticle(b, "Dock STRIKE"); addArticle(b, "Lighthouse")
        db.muteRules().insert(MuteRuleEntity(phrase = "strike"))
        db.muteRules().insert(MuteRuleEntity(phrase = "ferry", feedId = a, kind = MuteRuleEntity.KIND_KEEP))
        db.muteRules().insert(MuteRuleEntity(phrase = "gulls", feedId = a))
        val counts = db.feeds().observeUnreadCounts().first().associate { it.feedId to it.count }
        assertEquals(mapOf(a to 1, b to 2), counts)
    }

    @Test fun fullTextSearchFindsBodyWordsIncludingFetchedFullText() = runBlocking {
        val feedId = addFeed()
        val id = addArticle(feedId, "Harbour news", body = "<p>The lighthouse keeper retired.</p>")
        addArticle(feedId, "Other", body = "<p>Nothing here.</p>")
        suspend fun find(q: String) = db.articles().search(ftsQuery(q)).first().map { it.id }
        assertEquals(listOf(id), find("lighthous"))
        assertEquals(emptyList<Long>(), find("cormorant"))

        server.serve("/story", "<html><body><article><p>" + "A cormorant dried its wings on the pier. ".repeat(10) +
            "</p></article></body></html>")
        assertNotNull(repo.ensureFullContent(db.articles().byId(id)!!))
        assertEquals(listOf(id), find("cormorant"))
    }

    @Test fun savedSearchesAreSavedListedAndDeleted() = runBlocking {
        saveSearch(" harbour news ", db)
        saveSearch("harbour news", db)
        saveSearch("ferry", db)
        suspend fun listed() = db.savedSearches().observeAll().first()
        assertEquals(listOf("ferry", "harbour news"), listed().map { it.query })
        db.savedSearches().markUsed(listed().last().id)
        assertEquals(listOf("harbour news", "ferry"), listed().map { it.query })
        deleteSavedSearch(db, listed().last())
        assertEquals(listOf("harbour news"), listed().map { it.query })
    }

    @Test fun retentionPruningKeepsStarredArticles() = runBlocking {
        settings.updateArticleRetention(2)
        server.serve("/feed.xml", rss("New one" to "x", "New two" to "y"), "application/rss+xml")
        val feedId = addFeed()
        addArticle(feedId, "Old starred", starred = true, publishedAt = 1_000)
        addArticle(feedId, "Old read", read = true, publishedAt = 2_000)
        addArticle(feedId, "Old unread", publishedAt = 3_000)
        repo.refreshAll()
        assertEquals(setOf("New one", "New two", "Old starred"),
            db.articles().allForFeedFull(feedId).map { it.title }.toSet())
    }
}
