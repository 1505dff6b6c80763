package io.priratia.feedstand.ui

import androidx.compose.runtime.MutableState
import io.priratia.feedstand.data.ArticleEntity
import io.priratia.feedstand.data.FeedRepository

internal suspend fun toggleStarred(
    repository: FeedRepository,
    current: ArticleEntity,
    articleState: MutableState<ArticleEntity?>,
) {
    // Flips from the passed snapshot, so a stale `current` inverts stale state.
    val newValue = !current.isStarred
    repository.setStarred(current.id, newValue)
    // Local state is updated after the repository write, so a failed write leaves the screen
    // unchanged.
    articleState.value = current.copy(isStarred = newValue)
}
