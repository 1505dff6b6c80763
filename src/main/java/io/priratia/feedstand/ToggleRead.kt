/*
 * Flips an article's read state by saving the opposite of the row's current flag.
 */
package io.priratia.feedstand

import io.priratia.feedstand.data.ArticleRow
import io.priratia.feedstand.data.FeedRepository

internal suspend fun toggleRead(repository: FeedRepository, row: ArticleRow) = repository.setRead(
	articleId = row.id,
	read = !row.isRead,
)
