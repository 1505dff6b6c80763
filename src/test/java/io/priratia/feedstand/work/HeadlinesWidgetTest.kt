/*
 * Checks the home-screen headlines widget in three ways: which unread or starred rows
 * loadHeadlines picks, how Glance renders them into real views, and which article a row's intent
 * opens. Each test starts from freshDatabase and fills it with addFeed and addArticle. The first
 * test then launches MainActivity with the row intent and waits for the article body, confirming
 * the intent carries the right id.
 */
package io.priratia.feedstand.work

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.glance.ExperimentalGlanceApi
import androidx.glance.appwidget.compose
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkManager
import io.priratia.feedstand.MainActivity
import io.priratia.feedstand.data.AppDatabase
import io.priratia.feedstand.freshDatabase
import io.priratia.feedstand.waitFor
import io.priratia.feedstand.widget.HeadlinesWidget
import io.priratia.feedstand.widget.loadHeadlines
import io.priratia.feedstand.widget.openArticleIntent
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** What the widget reads and shows, and the intent its rows start. */
@OptIn(ExperimentalGlanceApi::class)
@RunWith(AndroidJUnit4::class)
class HeadlinesWidgetTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var db: AppDatabase

    /**
     * Each test gets a new database, so totals count only its own rows.
     */
    @Before fun setUp() { db = freshDatabase(context) }

    @Test fun listsNewestUnreadHeadlinesAndARowOpensThatArticle() {
        val feed = db.addFeed("Harbour Log")
        db.addArticle(feed, "Tide tables", 1_000)
        // The third argument sets order: Ferry strike (3_000) lists before Tide tables (1_000).
        val newest = db.addArticle(feed, "Ferry strike", 3_000, body = "<p>Crews walk out at dawn.</p>")
        // Read, so it is excluded from the unread list even though it is starred.
        db.addArticle(feed, "Old news", 2_000, read = true, starred = true)

        val headlines = runBlocking { loadHeadlines(context) }
        assertEquals(listOf("Ferry strike", "Tide tables"), headlines.unread.map { it.title })
        assertEquals(2, headlines.unreadTotal)
        // Starred rows are only the fallback for an empty unread list.
        assertEquals(emptyList<Any>(), headlines.starred)
        // Rendered as the home screen would: Glance's RemoteViews applied to a view.
        val views = runBlocking { HeadlinesWidget().compose(context) }.apply(context, FrameLayout(context))
        assertTrue(texts(views).containsAll(listOf("Ferry strike", "Tide tables")))

        val intent = openArticleIntent(context, headlines.unread.first().id)
        // The -1 default fails the check if the extra is missing.
        assertEquals(newest, intent.getLongExtra("article_id", -1))
        // As at process start, androidx.startup initialises WorkManager (MainActivity schedules the refresh).
        if (!WorkManager.isInitialized()) {
            // Only creating the provider matters, so the client is closed at once.
            context.contentResolver.acquireContentProviderClient("${context.packageName}.androidx-startup")?.close()
        }
        ActivityScenario.launch<MainActivity>(intent).use {
            compose.waitFor(hasText("Crews walk out at dawn.", substring = true))
        }
    }

    /**
     * Collects TextView texts depth-first through nested view groups and ignores every other kind
     * of view.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test fun withNothingUnreadItListsTheStarred() {
        val feed = db.addFeed("Harbour Log")
        db.addArticle(feed, "Tide tables", 1_000, read = true)
        db.addArticle(feed, "Ferry strike", 2_000, read = true, starred = true)
        db.addArticle(feed, "Gulls", 3_000, read = true, starred = true)

        val headlines = runBlocking { loadHeadlines(context) }
        assertEquals(0, headlines.unreadTotal)
        // Newest starred first: Gulls (3_000), then Ferry strike; Tide tables, read and unstarred,
        // appears in neither list.
        assertEquals(listOf("Gulls", "Ferry strike"), headlines.starred.map { it.title })
    }
}
