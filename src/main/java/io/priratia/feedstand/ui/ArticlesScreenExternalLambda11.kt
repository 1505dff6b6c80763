package io.priratia.feedstand.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Composable body holder; changed and changed1 are the captured change masks, kept apart from the
 * changedFlags the runtime passes on each call.
 */
class ArticlesScreenExternalLambda11(val articles: List<Article>, val sections: List<Section>, val counts: Map<String, Int>, val selected: Int, val filter: ArticleFilter, val visible: List<Article>, val onClick: (Feed?) -> Unit, val onFilter: (ArticleFilter) -> Unit, val onSelect: (Article?) -> Unit, val modifier: Modifier, val changed: Int, val changed1: Int) : Function2<Composer, Int, Unit> {
    /**
     * Argument order must match articlesScreenLambda11 exactly, since several neighbouring
     * parameters share the same types.
     */
    override fun invoke(composer: Composer, changedFlags: Int) = articlesScreenLambda11(articles, sections, counts, selected, filter, visible, onClick, onFilter, onSelect, modifier, changed, changed1, composer, changedFlags)
}
