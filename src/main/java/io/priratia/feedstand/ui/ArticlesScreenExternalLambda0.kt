package io.priratia.feedstand.ui

import androidx.compose.foundation.lazy.LazyListScope

/**
 * Captures the list state at construction and passes it unchanged to articlesScreenLambda0 with
 * the LazyListScope appended last.
 */
class ArticlesScreenExternalLambda0(val articles: List<Article>, val sections: List<Section>, val visible: List<Article>, val filter: ArticleFilter, val onClick: (Feed?) -> Unit, val count: Int, val onFilter: (ArticleFilter) -> Unit, val onSelect: (String) -> Unit, val counts: Map<String, Int>) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) = articlesScreenLambda0(articles, sections, visible, filter, onClick, count, onFilter, onSelect, counts, scope)
}
