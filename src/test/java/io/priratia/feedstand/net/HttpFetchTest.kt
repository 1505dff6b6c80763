/*
 * Runs FeedRepository and FeedDiscovery against a TestHttpServer on this machine, with an
 * in-memory Room database created empty for each test instance. Tests subscribe by inserting a
 * FeedEntity that points at a server path and register handlers per path. They then call the
 * repository and check both the returned values and the rows it wrote. The server records each
 * request it receives, which is how the conditional GET header is checked.
 */
package io.priratia.feedstand.net

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.priratia.feedstand.Settings
import io.priratia.feedstand.TestHttpServer
import io.priratia.feedstand.TestHttpServer.Response
import io.priratia.feedstand.data.AppDatabase
import io.priratia.feedstand.data.FeedEntity
import io.priratia.feedstand.data.FeedRepository
import io.priratia.feedstand.data.RefreshOutcome
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Refresh, discovery and full text over HTTP on this machine, through FeedRepository and FeedDiscovery. */
@RunWith(AndroidJUnit4::class)
class HttpFetchTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    /**
     * allowMainThreadQueries lets the runBlocking test bodies call the DAOs directly on the test
     * thread.
     */
    private val db = Room.inMemoryDatabaseBuilder(ctx, AppDatabase::class.java).allowMainThreadQueries().build()
    private val repo = FeedRepository(db, Settings(ctx))
    private val server = TestHttpServer()

    @After
    fun close() {
        // Both the server and the database are created per test instance, so nothing carries
        // across tests.
        server.close()
        db.close()
    }

    /**
     * The title is set to the URL until a refresh replaces it with the channel title. The insert's
     * return value is the feed id that the tests look up.
     */
    private suspend fun subscribe(path: String) =
        db.feeds().insert(FeedEntity(url = server.url(path), title = server.url(path), addedAt = 0))

    @Test
    fun conditionalRefreshGets304() = runBlocking {
        // Request header names are matched in lower case here. The handler answers 304 only to the
        // exact quoted ETag it handed out, so the first refresh gets the body and the second must
        // send the stored value back.
        server.route("/feed.xml") { req ->
            if (req.headers["if-none-match"] == "\"v1\"") Response(304)
            else Response(body = RSS, contentType = "application/rss+xml", headers = mapOf("ETag" to "\"v1\""))
        }
        val id = subscribe("/feed.xml")
        // 2 matches the two items in RSS.
        assertEquals(2, repo.refreshAll())
        val feed = db.feeds().byId(id)!!
        assertEquals("\"v1\"", feed.etag)
        assertEquals("Sample", feed.title)
        // The stored ETag goes out as If-None-Match. The 304 leaves the two articles in place and
        // records no error.
        assertEquals(RefreshOutcome.NotModified, repo.refreshFeed(feed))
        assertEquals("\"v1\"", server.requests.last().headers["if-none-match"])
        assertEquals(2, db.articles().allForFeedFull(id).size)
        assertNull(db.feeds().byId(id)!!.lastError)
    }

    @Test
    fun failingFeedRecordsItsError() = runBlocking {
        server.route("/broken") { Response(500, "oops") }
        val id = subscribe("/broken")
        repo.refreshAll()
        // refreshAll does not throw on a 500 answer; the failure is kept on the feed as the text
        // "HTTP 500".
        assertEquals("HTTP 500", db.feeds().byId(id)!!.lastError)
    }

    @Test
    fun discoversFeedDeclaredByPage() = runBlocking {
        // The page is reached through a redirect to /blog/. Its link's relative href must end up
        // as the server's /feed.xml.
        server.route("/blog") { Response(302, headers = mapOf("Location" to "/blog/")) }
        server.serve("/blog/", """<html><head><title>Blog</title>
            <link rel="alternate" type="application/rss+xml" href="../feed.xml"></head><body>Hi</body></html>""")
        server.serve("/feed.xml", RSS, "application/rss+xml")
        val found = FeedDiscovery.discover(server.url("/blog"))
        // The candidate takes its title and site link from the fetched feed, not from the page
        // title "Blog".
        assertEquals(listOf(FeedCandidate(server.url("/feed.xml"), "Sample", "", "https://example.org/")), found)
    }

    @Test
    fun extractsFullTextOfArticlePage() = runBlocking {
        // The sentence is repeated three times so each paragraph is long enough to count as body
        // text.
        val para = "This paragraph has enough words, commas, and length to count as body text. ".repeat(3)
        server.serve("/post/1", """<html><body><nav><a href="/">Home</a></nav><div class="sidebar">Links</div>
            <article><h1>Post</h1><p>$para</p><img src="../img/a.png"><p>$para</p></article>
            <footer>Footer text</footer></body></html>""")
        val feedId = subscribe("/feed.xml")
        // contentHtml is only a short stub, so ensureFullContent has to fetch the article link.
        db.articles().insertAll(listOf(io.priratia.feedstand.data.ArticleEntity(
            feedId = feedId, guidHash = "h", link = server.url("/post/1"), title = "Post", author = null,
            publishedAt = 0, summaryText = "", contentHtml = "short", thumbnailUrl = null, fetchedAt = 0,
        )))
        val article = db.articles().allForFeedFull(feedId).single()
        val html = repo.ensureFullContent(article)!!
        // The img src, written relative to /post/1, comes back as an absolute server URL, while
        // the navigation and footer text are dropped.
        assertTrue(html, html.contains("enough words") && html.contains("src=\"${server.url("/img/a.png")}\""))
        assertTrue(!html.contains("Footer") && !html.contains("Home"))
        // The extracted HTML is also stored on the row as fullContentHtml.
        assertEquals(html, db.articles().byId(article.id)!!.fullContentHtml)
    }

    private companion object {
        val RSS = """<?xml version="1.0"?><rss version="2.0"><channel><title>Sample</title><link>https://example.org/</link>
            <item><title>One</title><link>https://example.org/1</link><guid>g1</guid><description>First</description></item>
            <item><title>Two</title><link>https://example.org/2</link><guid>g2</guid><description>Second</description></item>
            </channel></rss>"""
    }
}
