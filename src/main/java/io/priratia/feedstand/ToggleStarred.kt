/*
 * Flips an article's starred state: starred rows become unstarred, and unstarred rows become
 * starred.
 */
package io.priratia.feedstand

import io.priratia.feedstand.data.ArticleRow
import io.priratia.feedstand.data.FeedRepository

internal suspend fun toggleStarred(repository: FeedRepository, row: ArticleRow) = repository.setStarred(
	articleId = row.id,
	starred = !row.isStarred,
)
