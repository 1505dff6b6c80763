/*
 * Drives the Add feed screen of MainActivity with Compose test rules on Robolectric. Feeds are
 * served by a TestHttpServer, and the checks read the app's own database. Each test opens the
 * screen from the overflow menu and uses either the URL form or the OPML import. It then waits for
 * the article list to show the new articles before reading the database inside runBlocking.
 */
package io.priratia.feedstand.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.priratia.feedstand.MainActivity
import io.priratia.feedstand.TestHttpServer
import io.priratia.feedstand.beforeAppStarts
import io.priratia.feedstand.data.AppDatabase
import io.priratia.feedstand.waitFor
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi") // a phone-sized window: the result list sits below the form
class AddFeedScreenTest {
    /**
     * A getter, so each use reads the application context of the running test.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val compose = createAndroidComposeRule<MainActivity>()

    /** WorkManager and a fresh database must be in place before MainActivity starts. */
    @get:Rule
    val rules: RuleChain = beforeAppStarts(compose)

    private val http = TestHttpServer()
    /**
     * AppDatabase.get returns the database MainActivity uses, so rows the UI writes are visible
     * here.
     */
    private val db get() = AppDatabase.get(context)

    @After fun tearDown() = http.close()

    /**
     * Items carry no guid. Each link ends in the title's hashCode, so distinct titles get distinct
     * links on the server.
     */
    private fun rss(title: String, vararg items: String) = """<?xml version="1.0"?><rss version="2.0"><channel>
        <title>$title</title><link>${http.url("/")}</link>
        ${items.joinToString("") { "<item><title>$it</title><link>${http.url("/" + it.hashCode())}</link><description>$it text</description></item>" }}
        </channel></rss>"""

    private fun node(text: String): SemanticsNodeInteraction = compose.onNodeWithText(text)

    /**
     * Waits through the compose rule until a node with this text appears.
     */
    private fun waitFor(text: String) = compose.waitFor(hasText(text))

    private fun openAddFeed() {
        compose.onNodeWithContentDescription("More options").performClick()
        node("Add feed").performClick()
        // waitForIdle lets the screen settle, so the next lookup finds its fields.
        compose.waitForIdle()
    }

    @Test
    fun searchingASiteAndPickingItsFeedSubscribesIntoNewGroup() {
        http.serve("/blog", """<html><head><title>Blog</title>
            <link rel="alternate" type="application/rss+xml" href="/feed.xml"></head><body>Hi</body></html>""")
        http.serve("/feed.xml", rss("Kitchen", "Apple pie", "Banana bread"), "application/rss+xml")
        openAddFeed()
        // The group is chosen before searching. "New group…" opens a name field, and the name
        // typed there becomes the group the feed is subscribed into.
        node("Add to group").performClick()
        node("New group…").performClick()
        node("New group name").performTextInput("Baking")
        node("Feed or site URL").performTextInput(http.url("/blog"))
        // The page's link element points at /feed.xml, and the result list shows that feed's
        // title, "Kitchen".
        node("Search").performClick()
        waitFor("Kitchen")
        node("Kitchen").performClick()

        // onDone goes back to the list, where the new feed's articles show.
        waitFor("Apple pie")
        runBlocking {
            // The DAO calls are suspend functions, hence runBlocking. byUrl returns a row only if
            // subscribing wrote the feed.
            val feed = db.feeds().byUrl(http.url("/feed.xml"))!!
            assertEquals("Kitchen", feed.title)
            // The group named in the form was created and linked to the feed.
            assertEquals("Baking", db.groups().byId(feed.groupId!!)!!.name)
        }
    }

    @Test
    fun addressWithoutFeedShowsError() {
        http.serve("/plain", "<html><head><title>Plain</title></head><body>No feeds here</body></html>")
        openAddFeed()
        // Search stays disabled while the URL field is empty.
        node("Search").assertIsNotEnabled()
        node("Feed or site URL").performTextInput(http.url("/plain"))
        node("Search").performClick()
        waitFor("No feed found at that address.")
        // A search that finds no feed writes no feed row.
        runBlocking { assertEquals(emptyList<Any>(), db.feeds().all()) }
    }

    @Test
    fun importingOpmlAddsFeedsAndGroups() {
        http.serve("/feed.xml", rss("Kitchen", "Apple pie"), "application/rss+xml")
        http.serve("/news.xml", rss("Town news", "Fair on Sunday"), "application/rss+xml")
        val file = File.createTempFile("subs", ".opml").apply {
            // Kitchen sits inside the Cooking outline and Town news sits at top level, so only
            // Kitchen should get a group.
            writeText(
                """<?xml version="1.0"?><opml version="2.0"><head><title>Mine</title></head><body>
                <outline text="Cooking" title="Cooking">
                  <outline type="rss" text="Kitchen" title="Kitchen" xmlUrl="${http.url("/feed.xml")}"/>
                </outline>
                <outline type="rss" text="Town news" title="Town news" xmlUrl="${http.url("/news.xml")}"/>
                </body></opml>""",
            )
        }
        openAddFeed()
        node("Import subscriptions (OPML)").performClick()
        // The import button starts an activity for a result. The Robolectric shadow takes that
        // request and answers it with RESULT_OK and the temp file's URI, as if the file had been
        // picked.
        val shadow = shadowOf(compose.activity)
        val request = shadow.nextStartedActivityForResult
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))

        // Back on the list, the refresh that onDone starts brings in both feeds' articles.
        waitFor("Apple pie")
        // Each feed contributes one item, so seeing both titles proves both feeds were fetched.
        waitFor("Fair on Sunday")
        runBlocking {
            val kitchen = db.feeds().byUrl(http.url("/feed.xml"))!!
            // The Cooking outline became a group holding Kitchen, while the top-level Town news
            // feed has no group.
            assertEquals("Cooking", db.groups().byId(kitchen.groupId!!)!!.name)
            assertNull(db.feeds().byUrl(http.url("/news.xml"))!!.groupId)
        }
    }
}
