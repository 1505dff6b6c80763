/*
 * Marks articles as read in the repository, limited to the filter's feed, group and ungrouped
 * setting.
 */
package io.priratia.feedstand

import io.priratia.feedstand.data.FeedRepository
import io.priratia.feedstand.ui.ArticleFilter

internal suspend fun markAllRead(repository: FeedRepository, filter: ArticleFilter) = repository.markAllRead(
	feedId = filter.feedId,
	groupId = filter.groupId,
	ungroupedOnly = filter.ungrouped,
)
