package io.priratia.feedstand.ui

import androidx.compose.runtime.DisposableEffectResult

/**
 * Returned from a DisposableEffect; leaving the composition reports that no article is visible.
 */
class VisibleArticleDisposable(
    private val onVisibleArticle: (Long?) -> Unit,
) : DisposableEffectResult {
    override fun dispose() = onVisibleArticle(null)
}
