package io.priratia.feedstand.ui

import io.priratia.feedstand.data.ArticleEntity
import io.priratia.feedstand.data.FeedRepository

/**
 * Clears the read flag by id only; no UI state is updated here, so callers holding a copy must
 * refresh it.
 */
internal suspend fun markArticleUnread(repository: FeedRepository, current: ArticleEntity) {
    repository.setRead(current.id, false)
}
