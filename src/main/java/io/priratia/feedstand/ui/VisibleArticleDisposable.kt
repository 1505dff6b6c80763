package io.priratia.feedstand.ui

import androidx.compose.runtime.DisposableEffectResult

import io.priratia.feedstand.data.ArticleEntity

/**
 * Returned from a DisposableEffect; leaving the composition reports that no article is visible.
 */
class VisibleArticleDisposable(
    private val onVisibleArticle: (ArticleEntity?) -> Unit,
) : DisposableEffectResult {
    override fun dispose() = onVisibleArticle(null)
}
