package io.priratia.feedstand.ui

import android.text.format.DateUtils
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.MarkEmailUnread
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import io.priratia.feedstand.DateStyle
import io.priratia.feedstand.ListStyle
import io.priratia.feedstand.TitleFont
import io.priratia.feedstand.data.ArticleRow
import kotlinx.coroutines.flow.FlowCollector
import java.text.DateFormat
import java.util.Date

/** Compact density: title and one meta line, no summary or thumbnail. */
@Composable
internal fun CompactRow(row: ArticleRow, feedTitles: Map<Long, String>, style: ListStyle, onOpenArticle: (Long) -> Unit) {
    Column(Modifier.fillMaxWidth().clickable { onOpenArticle(row.id) }.padding(horizontal = 16.dp, vertical = 10.dp)) {
        Text(row.title, style = titleStyle(style, row, MaterialTheme.typography.titleSmall), maxLines = 2, overflow = TextOverflow.Ellipsis)
        MetaLine(row, feedTitles, style)
    }
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
}

/** Comfortable density: meta line, title, summary lines and a thumbnail at the end. */
@Composable
internal fun ComfortableRow(row: ArticleRow, feedTitles: Map<Long, String>, style: ListStyle, onOpenArticle: (Long) -> Unit) {
    Row(Modifier.fillMaxWidth().clickable { onOpenArticle(row.id) }.padding(horizontal = 16.dp, vertical = 12.dp)) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            MetaLine(row, feedTitles, style)
            Text(row.title, style = titleStyle(style, row, MaterialTheme.typography.titleMedium), maxLines = 3, overflow = TextOverflow.Ellipsis)
            Summary(row, style)
        }
        val thumb = row.thumbnailUrl
        if (style.thumbnails && thumb != null) {
            Spacer(Modifier.width(12.dp))
            AsyncImage(
                model = thumb,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(72.dp).clip(RoundedCornerShape(8.dp)),
            )
        }
    }
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
}

/** Card density: a card with a wide thumbnail on top. */
@Composable
internal fun CardRow(row: ArticleRow, feedTitles: Map<Long, String>, style: ListStyle, onOpenArticle: (Long) -> Unit) {
    Card(onClick = { onOpenArticle(row.id) }, modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) {
        val thumb = row.thumbnailUrl
        if (style.thumbnails && thumb != null) {
            AsyncImage(
                model = thumb,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxWidth().height(160.dp),
            )
        }
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            MetaLine(row, feedTitles, style)
            Text(row.title, style = titleStyle(style, row, MaterialTheme.typography.titleLarge), maxLines = 3, overflow = TextOverflow.Ellipsis)
            Summary(row, style)
        }
    }
}

/** What a swipe in [direction] will do to [article], shown behind the row while it moves. */
@Composable
internal fun SwipeActionBackground(direction: SwipeToDismissBoxValue, article: ArticleRow) {
    if (direction == SwipeToDismissBoxValue.Settled) return
    val toStar = direction == SwipeToDismissBoxValue.EndToStart
    Box(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.primaryContainer).padding(horizontal = 24.dp),
        contentAlignment = if (toStar) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        Icon(
            imageVector = when {
                toStar -> if (article.isStarred) Icons.Outlined.StarBorder else Icons.Filled.Star
                else -> if (article.isRead) Icons.Outlined.MarkEmailUnread else Icons.Filled.Done
            },
            contentDescription = when {
                toStar -> if (article.isStarred) "Unstar" else "Star"
                else -> if (article.isRead) "Mark unread" else "Mark read"
            },
            tint = MaterialTheme.colorScheme.onPrimaryContainer,
        )
    }
}

/**
 * Receives the list's first visible index and marks the unread rows above it read. Read rows are
 * never passed on, so toggling cannot turn them back to unread, and each row is passed once.
 */
internal class ArticleReadCollector(
    private val articles: List<ArticleRow>,
    private val onToggleRead: (ArticleRow) -> Unit,
) : FlowCollector<Int> {
    private val passedOn = HashSet<Long>()

    override suspend fun emit(value: Int) {
        articles.take(value).filter { !it.isRead && passedOn.add(it.id) }.forEach(onToggleRead)
    }
}

@Composable
private fun titleStyle(style: ListStyle, row: ArticleRow, base: TextStyle): TextStyle = base.copy(
    fontFamily = if (style.titleFont == TitleFont.SERIF) SourceSerif else SourceSans,
    color = if (row.isRead) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
)

@Composable
private fun Summary(row: ArticleRow, style: ListStyle) {
    if (style.summaryLines > 0 && row.summaryText.isNotBlank()) {
        Text(
            row.summaryText,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = style.summaryLines,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Star mark, feed title and date. */
@Composable
private fun MetaLine(row: ArticleRow, feedTitles: Map<Long, String>, style: ListStyle) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (row.isStarred) {
            Icon(Icons.Filled.Star, contentDescription = "Starred", tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(14.dp))
            Spacer(Modifier.width(4.dp))
        }
        Text(
            text = listOfNotNull(feedTitles[row.feedId], articleDate(row.publishedAt, style.dateStyle)).joinToString(" · "),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** "3 hours ago" or a medium date with a short time; null for an article with no date. */
private fun articleDate(publishedAt: Long, dateStyle: DateStyle): String? = when {
    publishedAt <= 0L -> null
    dateStyle == DateStyle.RELATIVE -> DateUtils.getRelativeTimeSpanString(
        publishedAt, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
    ).toString()
    else -> DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(publishedAt))
}
