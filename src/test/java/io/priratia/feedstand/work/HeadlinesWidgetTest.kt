package io.priratia.feedstand.work

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.ExperimentalGlanceApi
import androidx.glance.appwidget.compose
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import io.priratia.feedstand.MainActivity
import io.priratia.feedstand.data.AppDatabase
import io.priratia.feedstand.widget.HeadlinesWidget
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(AndroidJUnit4::class)
@OptIn(ExperimentalGlanceApi::class)
class HeadlinesWidgetTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var db: AppDatabase

    @Before fun setUp() { db = freshDatabase(context) }

    /**
     * Renders the widget as a launcher would: Glance's RemoteViews applied to a host view. The
     * build's resources have no layout-v31/-v33 folders (aapt 1 stops at API 29), which Glance
     * uses from API 31 on, so the RemoteViews are made as on Android 11 (within minSdk 26).
     */
    private fun render(): View {
        val sdk = Build.VERSION.SDK_INT
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
        val views = try {
            runBlocking { HeadlinesWidget().compose(context, size = DpSize(260.dp, 320.dp)) }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        return views.apply(context, FrameLayout(context))
    }

    /** The visible TextViews under this view, in layout order. */
    private fun View.texts(): List<TextView> = when {
        visibility != View.VISIBLE -> emptyList()
        this is TextView -> listOf(this)
        this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    private fun View.shown() = texts().map { it.text.toString() }

    @Test fun listsNewestUnreadHeadlinesAndARowOpensThatArticle() {
        val feed = db.addFeed("Harbour Log")
        db.addArticle(feed, "Tide tables", 1_000)
        val newest = db.addArticle(feed, "Ferry strike", 3_000, body = "<p>Crews walk out at dawn.</p>")
        db.addArticle(feed, "Old news", 2_000, read = true)

        val root = render()
        assertEquals(listOf("feedstand.", "  2 unread", "Ferry strike", "Tide tables"), root.shown())

        var row: View = root.texts().single { it.text == "Ferry strike" }
        while (!row.hasOnClickListeners()) row = row.parent as View
        row.performClick()
        val started: Intent = shadowOf(context as Application).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertEquals(newest, started.getLongExtra("article_id", -1))

        ActivityScenario.launch<MainActivity>(started).use {
            compose.waitForIdle()
            compose.onNodeWithText("Crews walk out at dawn.", substring = true).assertExists()
        }
    }

    @Test fun withNothingUnreadItShowsTheStarredOrItsEmptyMessages() {
        val feed = db.addFeed("Harbour Log")
        db.addArticle(feed, "Tide tables", 1_000, read = true)
        assertEquals(
            listOf("feedstand.", "  starred", "Nothing unread. Enjoy the quiet.", "Star articles to keep them here."),
            render().shown(),
        )

        db.addArticle(feed, "Ferry strike", 2_000, read = true, starred = true)
        assertEquals(
            listOf("feedstand.", "  starred", "Nothing unread. Enjoy the quiet.", "Ferry strike"),
            render().shown(),
        )
    }
}
