package io.priratia.feedstand.widget

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.provideContent
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.background
import androidx.glance.color.ColorProvider
import androidx.glance.currentState
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.text.FontFamily
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import io.priratia.feedstand.MainActivity
import io.priratia.feedstand.data.AppDatabase
import io.priratia.feedstand.data.ArticleRow
import io.priratia.feedstand.ui.Azure100
import io.priratia.feedstand.ui.Azure400
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Brand azure, the same steps the reader uses for links in light and dark. */
internal val WidgetAzure = ColorProvider(day = Azure400, night = Azure100)

/** Secondary text: counts, labels and the empty messages. */
internal val WidgetMuted = ColorProvider(day = Color(0xFF6E6A61), night = Color(0xFF9A948A))

private val WidgetInk = ColorProvider(day = Color(0xFF1C1B18), night = Color(0xFFE6E1D8))
private val WidgetPaper = ColorProvider(day = Color(0xFFFFFDF8), night = Color(0xFF15130F))

/** Glance draws at most ten children per column, so the list keeps below that. */
private const val ROWS = 8

/** Bumped by [updateAllWidgets] so a running widget session reloads its headlines. */
private val RevisionKey = intPreferencesKey("revision")

/** What the widget shows: the newest unread headlines, else the starred ones. */
internal data class Headlines(
    val unreadTotal: Int,
    val unread: List<ArticleRow>,
    val starred: List<ArticleRow>,
)

internal suspend fun loadHeadlines(context: Context): Headlines = withContext(Dispatchers.IO) {
    val articles = AppDatabase.get(context.applicationContext).articles()
    val unread = articles.widgetUnread(ROWS)
    // Starred rows are only shown when nothing is unread, so they are only read then.
    Headlines(
        unreadTotal = articles.unreadTotal(),
        unread = unread,
        starred = if (unread.isEmpty()) articles.widgetStarred(ROWS) else emptyList(),
    )
}

/** The intent a headline row starts: MainActivity opens the article named by `article_id`. */
internal fun openArticleIntent(context: Context, articleId: Long): Intent =
    Intent(context, MainActivity::class.java).putExtra("article_id", articleId)

/**
 * Home-screen widget: the newest unread headlines under the brand and unread count; with nothing
 * unread it says so and lists the starred articles instead. Tapping a headline opens it.
 */
class HeadlinesWidget : GlanceAppWidget() {

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val first = loadHeadlines(context)
        provideContent {
            val revision = currentState(RevisionKey) ?: 0
            val headlines by produceState(first, revision) { value = loadHeadlines(context) }
            HeadlinesContent(context, headlines)
        }
    }
}

@Composable
internal fun HeadlinesContent(context: Context, headlines: Headlines) {
    Column(
        modifier = GlanceModifier.fillMaxSize().background(WidgetPaper).padding(12.dp),
    ) {
        if (headlines.unread.isNotEmpty()) {
            Row(modifier = GlanceModifier.fillMaxWidth().padding(bottom = 6.dp)) {
                Text(text = "feedstand.", style = TextStyle(
                    color = WidgetAzure, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Serif,
                ))
                Text(
                    text = "  ${headlines.unreadTotal} unread",
                    style = TextStyle(color = WidgetMuted, fontSize = 12.sp),
                )
            }
            HeadlineRows(context, headlines.unread)
        } else {
            Row(
                modifier = GlanceModifier.fillMaxWidth().padding(bottom = 6.dp),
                content = starredHeaderTitle,
            )
            emptyUnreadMessage()
            if (headlines.starred.isEmpty()) emptyStarredMessage() else HeadlineRows(context, headlines.starred)
        }
    }
}

@Composable
private fun HeadlineRows(context: Context, rows: List<ArticleRow>) {
    Column(modifier = GlanceModifier.fillMaxWidth()) {
        rows.forEach { row ->
            Text(
                text = row.title,
                maxLines = 2,
                style = TextStyle(color = WidgetInk, fontSize = 13.sp),
                modifier = GlanceModifier.fillMaxWidth().padding(vertical = 4.dp)
                    .clickable(actionStartActivity(openArticleIntent(context, row.id))),
            )
        }
    }
}

/** Re-renders every placed headlines widget from the database (after refresh, mark-read, delete). */
suspend fun updateAllWidgets(context: Context) {
    val widget = HeadlinesWidget()
    GlanceAppWidgetManager(context).getGlanceIds(HeadlinesWidget::class.java).forEach { id ->
        updateAppWidgetState(context, id) { prefs ->
            prefs[RevisionKey] = (prefs[RevisionKey] ?: 0) + 1
        }
        widget.update(context, id)
    }
}
