package io.priratia.feedstand.ui

import androidx.compose.runtime.Composer

/**
 * Like ExternalLambda11 but adds onNavigate and the nullable onOpen and onClose; a null callback
 * is passed through as null, not replaced.
 */
class ArticlesScreenExternalLambda3(val articles: List<Article>, val sections: List<Section>, val counts: Map<String, Int>, val selected: Int, val filter: ArticleFilter, val visible: List<Article>, val onClick: (Feed?) -> Unit, val onFilter: (ArticleFilter) -> Unit, val onSelect: (Article?) -> Unit, val onNavigate: () -> Unit, val onOpen: (() -> Unit)?, val onClose: (() -> Unit)?, val changed: Int, val changed1: Int) : Function2<Composer, Int, Unit> {
    /**
     * Argument order must match articlesScreenLambda3; the two captured masks come before composer
     * and changedFlags.
     */
    override fun invoke(composer: Composer, changedFlags: Int) = articlesScreenLambda3(articles, sections, counts, selected, filter, visible, onClick, onFilter, onSelect, onNavigate, onOpen, onClose, changed, changed1, composer, changedFlags)
}
