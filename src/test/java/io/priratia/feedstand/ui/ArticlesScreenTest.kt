/*
 * Drives the main article list of MainActivity on Robolectric. It covers feed filters in the
 * drawer, body-text search with saved searches, swipe actions, mark all read, mark as read on
 * scroll, and intents delivered to the running activity. The rule chain seeds two feeds with four
 * unread articles before the activity starts and records their row ids by title in ids. Tests then
 * read an article's current flags straight from the database. UI actions are followed by waitFor
 * or waitForDb, which poll until the screen or the rows reach the expected state.
 */
package io.priratia.feedstand.ui

import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.priratia.feedstand.MainActivity
import io.priratia.feedstand.Settings
import io.priratia.feedstand.TestHttpServer
import io.priratia.feedstand.beforeAppStarts
import io.priratia.feedstand.data.AppDatabase
import io.priratia.feedstand.data.ArticleEntity
import io.priratia.feedstand.data.FeedEntity
import io.priratia.feedstand.waitFor
import io.priratia.feedstand.waitForDb
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class ArticlesScreenTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * The feed URLs point at this server, but it serves no paths; the fresh refresh stamp keeps
     * the app from fetching them.
     */
    private val http = TestHttpServer()
    private val db get() = AppDatabase.get(context)
    /**
     * Maps article title to row id. It is filled during setup and extended by the scroll test, and
     * every title is unique, so each one works as a key.
     */
    private val ids = mutableMapOf<String, Long>()

    /** Two feeds with two unread articles each, in the database before MainActivity starts. */
    @get:Rule
    val rules: RuleChain = beforeAppStarts(compose) {
        // A fresh refresh stamp keeps refresh-on-open from fetching the feeds.
        Settings(context).noteRefreshed(System.currentTimeMillis())
        runBlocking {
            val now = System.currentTimeMillis()
            // insert returns the new feed id, which is used as feedId below.
            val alpha = db.feeds().insert(FeedEntity(url = http.url("/alpha.xml"), title = "Alpha Feed", addedAt = now))
            val beta = db.feeds().insert(FeedEntity(url = http.url("/beta.xml"), title = "Beta Feed", addedAt = now))
            // searchText is left empty: the app's start-up backfill fills the search index.
            fun article(feed: Long, title: String, body: String, ageMin: Long) = ArticleEntity(
                feedId = feed, guidHash = title, link = null, title = title, author = null,
                publishedAt = now - ageMin * 60_000, summaryText = "", contentHtml = "<p>$body</p>",
                thumbnailUrl = null, fetchedAt = now,
            )
            // ageMin times 60_000 gives a publishedAt in milliseconds; ageMin 3 puts Alpha two
            // 180,000 ms before now. Ages 1 to 4 order the rows, from newest, as Alpha one, Beta
            // one, Alpha two, Beta two.
            val rows = listOf(
                article(alpha, "Alpha one", "Notes on harbour cranes.", 1),
                article(beta, "Beta one", "A walk through the market.", 2),
                article(alpha, "Alpha two", "Tide tables for the coast.", 3),
                article(beta, "Beta two", "The quokka smiles at visitors.", 4),
            )
            // The ids returned by insertAll are paired with the rows by position, so that list
            // must follow the input order.
            db.articles().insertAll(rows).zip(rows).forEach { (id, row) -> ids[row.title] = id }
        }
    }

    @After fun tearDown() = http.close()

    /**
     * getValue throws for a title not recorded in ids. The row is read fresh on every call, so its
     * flags reflect the latest writes.
     */
    private suspend fun article(title: String) = db.articles().byId(ids.getValue(title))!!

    private fun openDrawer() {
        compose.onNodeWithContentDescription("Open drawer").performClick()
        // waitForIdle lets the drawer finish opening before its rows are matched.
        compose.waitForIdle()
    }

    /**
     * First waits for every title outside the given set to disappear, then for each title in it to
     * appear. A list still showing stale rows therefore cannot pass on the present titles alone.
     */
    private fun showsOnly(vararg titles: String) {
        val all = listOf("Alpha one", "Alpha two", "Beta one", "Beta two")
        (all - titles.toSet()).forEach { compose.waitFor(hasText(it), present = false) }
        titles.forEach { compose.waitFor(hasText(it)) }
    }

    @Test
    fun listShowsBothFeedsAndADrawerFeedNarrowsIt() {
        // All four articles are visible at launch, since no filter is set.
        showsOnly("Alpha one", "Alpha two", "Beta one", "Beta two")
        openDrawer()
        // Each feed row carries its unread count.
        compose.onNode(hasText("Beta Feed") and hasText("2") and isSelectable()).performClick()
        // Selecting Beta Feed narrows the list to its two articles, and All articles then clears
        // the filter.
        showsOnly("Beta one", "Beta two")
        openDrawer()
        compose.onNode(hasText("All articles") and isSelectable()).performClick()
        showsOnly("Alpha one", "Alpha two", "Beta one", "Beta two")
    }

    @Test
    fun searchFindsABodyWordAndSavedSearchesAreReusedAndDeleted() {
        showsOnly("Alpha one", "Alpha two", "Beta one", "Beta two")
        compose.onNodeWithContentDescription("Search").performClick()
        // The only node with a set-text action is the search field.
        compose.onNode(hasSetTextAction()).performTextInput("quokka")
        // "quokka" appears only in the body of Beta two, so this shows that search reads article
        // bodies, not just titles.
        showsOnly("Beta two")
        compose.onNodeWithContentDescription("Save search").performClick()
        // Saving writes the query to savedSearches, and waitForDb polls until that row exists.
        compose.waitForDb { db.savedSearches().allOnce().map { it.query } == listOf("quokka") }

        compose.onNodeWithContentDescription("Close search").performClick()
        showsOnly("Alpha one", "Alpha two", "Beta one", "Beta two")
        openDrawer()
        // The saved search appears in the drawer inside curly quotes. Picking it reopens search
        // with the query already filled in.
        compose.onNodeWithText("\u201cquokka\u201d").performClick()
        showsOnly("Beta two")
        compose.onNode(hasSetTextAction() and hasText("quokka")).assertExists()

        compose.onNodeWithContentDescription("Close search").performClick()
        openDrawer()
        // Deleting removes both the row and its drawer entry.
        compose.onNodeWithContentDescription("Delete saved search").performClick()
        compose.waitForDb { db.savedSearches().allOnce().isEmpty() }
        compose.waitFor(hasText("\u201cquokka\u201d"), present = false)
    }

    @Test
    fun swipesToggleReadAndStarAndTheStarredFilterShowsTheStar() {
        showsOnly("Alpha one", "Alpha two", "Beta one", "Beta two")
        // A start-to-end (right) swipe toggles read, and an end-to-start (left) swipe toggles the
        // star.
        compose.onNodeWithText("Alpha two").performTouchInput { swipeRight() }
        compose.waitForDb { article("Alpha two").isRead }
        compose.onNodeWithText("Alpha two").performTouchInput { swipeLeft() }
        compose.waitForDb { article("Alpha two").isStarred }
        // The starred row shows an icon described as Starred.
        compose.waitFor(hasContentDescription("Starred"))
        // A second start-to-end swipe turns the article unread again.
        compose.onNodeWithText("Alpha two").performTouchInput { swipeRight() }
        compose.waitForDb { !article("Alpha two").isRead }
        // Alpha one, never swiped, keeps both flags off.
        runBlocking { assertFalse(article("Alpha one").isRead || article("Alpha one").isStarred) }

        openDrawer()
        compose.onNode(hasText("Starred") and hasClickAction()).performClick()
        // The Starred filter leaves only the one starred article.
        showsOnly("Alpha two")
    }

    @Test
    fun markAllReadMarksTheFilteredFeedThenEverythingAndClearsTheCounts() {
        showsOnly("Alpha one", "Alpha two", "Beta one", "Beta two")
        openDrawer()
        // The All articles row shows the total unread count, 4.
        compose.waitFor(hasText("All articles") and hasText("4"))
        compose.onNode(hasText("Beta Feed") and isSelectable()).performClick()
        showsOnly("Beta one", "Beta two")
        // With Beta Feed selected, Mark all read changes only that feed's articles.
        compose.onNodeWithContentDescription("Mark all read").performClick()
        compose.waitForDb { article("Beta one").isRead && article("Beta two").isRead }
        runBlocking { assertFalse(article("Alpha one").isRead || article("Alpha two").isRead) }

        openDrawer()
        // The total drops to 2, the two Alpha articles.
        compose.waitFor(hasText("All articles") and hasText("2"))
        compose.onNode(hasText("All articles") and isSelectable()).performClick()
        compose.onNodeWithContentDescription("Mark all read").performClick()
        // unreadTotal reaches 0 only if the unfiltered mark covered the Alpha feed too.
        compose.waitForDb { db.articles().unreadTotal() == 0 }
        openDrawer()
        // Neither All articles nor Alpha Feed shows 2 any more, while the Alpha Feed row itself
        // remains.
        compose.waitFor(hasText("All articles") and hasText("2"), present = false)
        compose.onNode(hasText("Alpha Feed") and isSelectable()).assertExists()
        compose.waitFor(hasText("Alpha Feed") and hasText("2"), present = false)
    }

    @Test
    fun markAsReadOnScrollMarksRowsScrolledPastAndKeepsReadOnesRead() {
        showsOnly("Alpha one", "Alpha two", "Beta one", "Beta two")
        runBlocking {
            val old = article("Alpha one")
            // Each copy of Alpha one is given id 0 so it is inserted as a new row, along with its
            // own guidHash and an age raised by it minutes. Older 5 is 6 minutes old and Older 30
            // is 31, so all 26 copies are older than the four seeded rows.
            val rows = (5..30).map { old.copy(id = 0, guidHash = "old$it", title = "Older $it", publishedAt = old.publishedAt - it * 60_000) }
            db.articles().insertAll(rows).zip(rows).forEach { (id, row) -> ids[row.title] = id }
            // Beta one is made read beforehand, to check that scrolling past a read row does not
            // turn it unread.
            db.articles().setRead(ids.getValue("Beta one"), true)
        }
        compose.onNodeWithContentDescription("More options").performClick()
        // List display opens the sheet that holds the display switches.
        compose.onNodeWithText("List display").performClick()
        // The sheet is a dialog window, which takes no injected touches here: the switch is
        // clicked through its semantics action, and the list behind it is scrolled the same way.
        // Its only switch that starts off (Thumbnails starts on).
        compose.onNode(isToggleable() and isOff() and hasAnySibling(hasText("Mark as read on scroll")))
            .performSemanticsAction(SemanticsActions.OnClick)
        // The scrollable node containing Alpha one is the article list. Scrolling to index 10
        // carries the first rows past the top.
        compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("Alpha one"))).performScrollToIndex(10)
        // Alpha one and Older 10 turning read shows that rows scrolled past were marked.
        compose.waitForDb { article("Alpha one").isRead && article("Older 10").isRead }
        runBlocking {
            // Rows above the tenth are marked read, the read one stays read, the rest stay unread.
            assertTrue(article("Beta one").isRead && article("Older 14").isRead.not())
        }
    }

    @Test
    fun searchShortcutArticleExtraAndShareRouteARunningApp() {
        showsOnly("Alpha one", "Alpha two", "Beta one", "Beta two")
        // An intent reaching the running activity (singleTop) goes to onNewIntent. onNewIntent
        // calls setIntent; the launch intent is put back afterwards because ActivityScenario
        // ignores lifecycle events of an activity whose intent differs from the one it started
        // (its close would then wait forever).
        fun deliver(intent: Intent) = compose.runOnUiThread {
            val launch = compose.activity.intent
            // onNewIntent is protected, so it is reached by reflection with access forced on.
            MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }
                .invoke(compose.activity, intent)
            compose.activity.intent = launch
        }
        // The search action opens the search field.
        deliver(Intent("io.priratia.feedstand.SEARCH"))
        compose.waitFor(hasSetTextAction())
        // A view intent carrying article_id opens that article, showing its body and marking it
        // read.
        deliver(Intent(Intent.ACTION_VIEW).putExtra("article_id", ids.getValue("Beta two")))
        compose.waitFor(hasText("The quokka smiles at visitors."))
        compose.waitForDb { article("Beta two").isRead }
        // Shared text around a URL opens Add feed with just the URL.
        deliver(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Look at http://127.0.0.1:9/blog/feed.xml, it's good"))
        // Only the URL is taken from the shared text, without the surrounding words or the
        // trailing comma.
        compose.waitFor(hasText("http://127.0.0.1:9/blog/feed.xml"))
        compose.onNodeWithText("Feed or site URL").assertExists()
    }
}
