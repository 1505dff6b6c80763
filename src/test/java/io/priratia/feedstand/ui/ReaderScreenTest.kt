/*
 * Exercises the article reader from start to finish: articles are opened from the list, and the
 * tests check rendering, read and star state, paging by swipe, full-text extraction from a local
 * page, each feed's auto-full-text choice, the resume position and read-aloud playback. Before
 * MainActivity launches, the rule chain clears Playback's static speaker by reflection, stamps a
 * refresh, serves the page and inserts two feeds with five articles. It records each row id by
 * title in ids. Tests fetch rows again through article(title), so every check reads the current
 * database state. Because Playback is app-wide, tearDown stops it and drains the main looper
 * before closing the server.
 */
package io.priratia.feedstand.ui

import android.content.Context
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.priratia.feedstand.MainActivity
import io.priratia.feedstand.Settings
import io.priratia.feedstand.TestHttpServer
import io.priratia.feedstand.beforeAppStarts
import io.priratia.feedstand.data.AppDatabase
import io.priratia.feedstand.data.ArticleEntity
import io.priratia.feedstand.data.FeedEntity
import io.priratia.feedstand.reader.Playback
import io.priratia.feedstand.waitFor
import io.priratia.feedstand.waitForDb
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class ReaderScreenTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val compose = createAndroidComposeRule<MainActivity>()
    private val http = TestHttpServer()
    private val db get() = AppDatabase.get(context)
    /**
     * Title to row id, filled from insertAll's returned ids; the seeded titles are distinct, so no
     * entry overwrites another.
     */
    private val ids = mutableMapOf<String, Long>()

    /**
     * Four long paragraphs inside an article element, plus a nav outside it; served at /story for
     * the Teaser and Auto stories.
     */
    private val fullPage = "<html><body><nav>Home</nav><article>" +
        (1..4).joinToString("") { "<p>Extracted paragraph $it, with enough words, commas, and sentences to read as the body of a real story.</p>" } +
        "</article></body></html>"

    /** One feed without auto full text and one with it; five articles, newest first in the list. */
    @get:Rule
    val rules: RuleChain = beforeAppStarts(compose) {
        // speaker is a static field, set through reflection with a null receiver; clearing it
        // means the read-aloud test finds the engine created during that test.
        Playback::class.java.getDeclaredField("speaker").apply { isAccessible = true }.set(null, null)
        Settings(context).noteRefreshed(System.currentTimeMillis())
        // /gone is never served, so Broken story's full-text fetch fails.
        http.serve("/story", fullPage)
        runBlocking {
            val now = System.currentTimeMillis()
            val manual = db.feeds().insert(FeedEntity(url = http.url("/a.xml"), title = "Manual Feed", addedAt = now, autoFullText = false))
            val auto = db.feeds().insert(FeedEntity(url = http.url("/b.xml"), title = "Auto Feed", addedAt = now, autoFullText = true))
            // guidHash reuses the title, which is unique here; publishedAt is now minus age, so
            // First story (1_000) is newest and Auto story (5_000) oldest.
            fun article(feed: Long, title: String, body: String, link: String?, age: Long) = ArticleEntity(
                feedId = feed, guidHash = title, link = link, title = title, author = "Ann Author",
                publishedAt = now - age, summaryText = "", contentHtml = body, thumbnailUrl = null, fetchedAt = now,
            )
            val rows = listOf(
                article(manual, "First story", "<p>First body text.</p><h2>A heading</h2><ul><li>One item</li></ul>", null, 1_000),
                article(manual, "Second story", "<p>Second body text.</p>", null, 2_000),
                article(manual, "Teaser story", "<p>Teaser only.</p>", http.url("/story"), 3_000),
                article(manual, "Broken story", "<p>Broken teaser.</p>", http.url("/gone"), 4_000),
                article(auto, "Auto story", "<p>Auto teaser.</p>", http.url("/story"), 5_000),
            )
            // insertAll returns ids in row order, and zip pairs each id with its row.
            db.articles().insertAll(rows).zip(rows).forEach { (id, row) -> ids[row.title] = id }
        }
    }

    @After fun tearDown() {
        // Playback is app-wide: stop it and let the stop reach its state before the next test.
        Playback.stop()
        shadowOf(Looper.getMainLooper()).idle()
        http.close()
    }

    private fun waitFor(text: String, present: Boolean = true) = compose.waitFor(hasText(text, substring = true), present)

    /**
     * getValue throws for an unknown title and !! throws for a deleted row, which is why the
     * delete test calls byId directly.
     */
    private suspend fun article(title: String) = db.articles().byId(ids.getValue(title))!!

    /**
     * Waits for the list row, taps it, then waits for the body, so the reader is showing when open
     * returns.
     */
    private fun open(title: String, body: String) {
        waitFor(title)
        compose.onNodeWithText(title).performClick()
        waitFor(body)
    }

    @Test
    fun openingFromListMarksReadAndShowsTitleAndBody() {
        open("First story", "First body text.")
        compose.onNodeWithText("First story").assertExists()
        compose.onNodeWithText("A heading").assertExists()
        compose.onNodeWithText("One item").assertExists()
        // The feed title is expected in capitals.
        waitFor("MANUAL FEED")
        compose.waitForDb { article("First story").isRead }
        // Only the opened article becomes read; its neighbour stays unread.
        assertTrue(runBlocking { !article("Second story").isRead })
    }

    @Test
    fun swipingPagesToTheNextArticleInTheList() {
        open("First story", "First body text.")
        // The pager is the node with a horizontal scroll range; a left swipe moves to the next
        // article in list order, Second story (age 2_000).
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange)).performTouchInput { swipeLeft() }
        waitFor("Second body text.")
        compose.waitForDb { article("Second story").isRead }
    }

    @Test
    fun fullTextActionShowsExtractedTextAndCachesIt() {
        open("Teaser story", "Teaser only.")
        compose.onNodeWithText("Load full text").performClick()
        waitFor("Extracted paragraph 1")
        // Checking for paragraph 4 shows that the whole extracted article was stored, not just its
        // start.
        compose.waitForDb { article("Teaser story").fullContentHtml?.contains("Extracted paragraph 4") == true }
        // The switch goes back to the feed's own text.
        compose.onNodeWithText("Show the feed's text").performClick()
        waitFor("Teaser only.")
    }

    @Test
    fun fullTextFailureShowsRetry() {
        open("Broken story", "Broken teaser.")
        compose.onNodeWithText("Load full text").performClick()
        waitFor("Couldn't load the full text.")
        compose.onNodeWithText("Try full text again").assertExists()
        // The teaser stays visible next to the error and the retry action.
        compose.onNodeWithText("Broken teaser.").assertExists()
    }

    @Test
    fun autoFullTextFeedFetchesShortBodiesOnOpen() {
        // The Auto feed has autoFullText = true, so opening the story loads the extracted page
        // without a tap; the wait is for paragraph 2, not the teaser.
        open("Auto story", "Extracted paragraph 2")
        // Turning the feed's choice off is stored for the feed.
        compose.onNode(isToggleable()).performClick()
        // Reads the article's feedId, then checks that feed's stored flag.
        compose.waitForDb { db.feeds().byId(article("Auto story").feedId)?.autoFullText == false }
    }

    @Test
    fun starAndMarkUnreadChangeTheDatabase() {
        open("Second story", "Second body text.")
        compose.onNodeWithContentDescription("Star").performClick()
        compose.waitForDb { article("Second story").isStarred }
        compose.onNodeWithContentDescription("Unstar").assertExists()
        // Opening the article already marked it read, which the unread step below reverses.
        compose.waitForDb { article("Second story").isRead }
        compose.onNodeWithText("Mark as unread").performClick()
        compose.waitForDb { !article("Second story").isRead }
        // Marking unread leaves the reader for the list.
        waitFor("Second body text.", present = false)
        waitFor("First story")
    }

    @Test
    fun deleteRemovesTheArticleAndLeavesTheReader() {
        open("Second story", "Second body text.")
        compose.onNodeWithText("Delete article").performClick()
        compose.waitForDb { db.articles().byId(ids.getValue("Second story")) == null }
        waitFor("First story")
        waitFor("Second story", present = false)
    }

    @Test
    fun reopeningResumesAtTheSavedPosition() {
        // Forty short paragraphs, long enough that three upward swipes move the saved index past
        // 3.
        val long = (1..40).joinToString("") { "<p>Paragraph number $it of a long read.</p>" }
        val id = runBlocking {
            // The copy keeps First story's feed, author and dates, but takes a new guidHash and
            // title; id is reset to 0 and the real id is read from insertAll's result.
            db.articles().insertAll(listOf(article("First story").copy(id = 0, guidHash = "long", title = "Long story", contentHtml = long)))[0]
        }
        // The trailing space keeps the match off paragraphs 10 to 19, whose text continues
        // "Paragraph number 1" with another digit.
        open("Long story", "Paragraph number 1 ")
        val list = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
        repeat(3) { list.performTouchInput { swipeUp() } }
        // The reading position is stored in scrollIndex while scrolling.
        compose.waitForDb { db.articles().byId(id)!!.scrollIndex > 3 }
        // The toolbar has slid away with the scroll; system back leaves the reader.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        open("Long story", "Paragraph number")
        compose.onNodeWithContentDescription("Resumed reading here").assertExists()
    }

    @Test
    fun readAloudSpeaksTheArticleAndShowsNowPlayingOnTheList() {
        open("First story", "First body text.")
        compose.onNodeWithContentDescription("Listen to this article").performClick()
        // Lets the click create the TextToSpeech instance before it is fetched.
        compose.waitForIdle()
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // The engine reports ready as the system's would; the text queued before that is spoken.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        // An engine still speaking: no completion callback arrives during the test.
        tts.setOnUtteranceProgressListener(null)
        val spoken = shadowOf(tts).lastSpokenText
        // Passing spoken as the message prints the actual text if the check fails; the title is
        // expected first and followed by a period, with list items included.
        assertTrue(spoken, spoken.startsWith("First story.") && "First body text." in spoken && "One item" in spoken)
        compose.waitForIdle()
        assertTrue(Playback.speaking && Playback.articleId == ids["First story"])
        // The bar stays hidden while the reader shows the article being read.
        compose.onNodeWithText("Now playing").assertDoesNotExist()
        compose.onNodeWithContentDescription("Back").performClick()
        // Back on the list, the Now playing bar appears, and tapping it returns to the article
        // being read.
        waitFor("Now playing")
        compose.onNodeWithText("Now playing").performClick()
        waitFor("First body text.")
    }
}
