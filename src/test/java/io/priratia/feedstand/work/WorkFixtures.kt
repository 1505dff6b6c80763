/*
 * Test fixtures that insert a feed or an article with runBlocking and return the new row id. A
 * feed's url defaults to one under an .invalid host built from its title. An article's guidHash is
 * "$feedId-$title", so same-titled articles in one feed share it, and fetchedAt copies
 * publishedAt.
 */
package io.priratia.feedstand.work

import io.priratia.feedstand.data.AppDatabase
import io.priratia.feedstand.data.ArticleEntity
import io.priratia.feedstand.data.FeedEntity
import kotlinx.coroutines.runBlocking

internal fun AppDatabase.addFeed(title: String, url: String = "http://feeds.invalid/$title", notifyNew: Boolean = false): Long =
    runBlocking { feeds().insert(FeedEntity(url = url, title = title, addedAt = 0, notifyNew = notifyNew)) }

internal fun AppDatabase.addArticle(
    feedId: Long, title: String, publishedAt: Long,
    read: Boolean = false, starred: Boolean = false, body: String = "<p>$title body.</p>",
): Long = runBlocking {
    articles().insertAll(listOf(ArticleEntity(
        feedId = feedId, guidHash = "$feedId-$title", link = null, title = title, author = null,
        publishedAt = publishedAt, summaryText = "Teaser", contentHtml = body, thumbnailUrl = null,
        isRead = read, isStarred = starred, fetchedAt = publishedAt,
    ))).single()
}
