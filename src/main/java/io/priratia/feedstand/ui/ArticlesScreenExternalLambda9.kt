package io.priratia.feedstand.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import io.priratia.feedstand.ListStyle

/**
 * Holds twenty-eight captured values, so it needs four change masks, changed through changed3,
 * rather than one; pinned may hold null sections.
 */
class ArticlesScreenExternalLambda9(val articles: List<Article>, val sections: List<Section>, val counts: Map<String, Int>, val visible: List<Article>, val filter: ArticleFilter, val onFilter: (ArticleFilter) -> Unit, val listStyle: ListStyle, val expanded: Boolean, val padding: Float, val onRefresh: () -> Unit, val onSelect: (String?) -> Unit, val onLongPress: () -> Unit, val onShare: () -> Unit, val onSave: () -> Unit, val onRead: () -> Unit, val onOpenArticle: (ArticleFilter?) -> Unit, val onToggleRead: (Article?) -> Unit, val onNextPage: () -> Unit, val title: String, val onTitleChange: (Int?) -> Unit, val listState: LazyListState, val pinned: List<Section?>, val onPin: (String) -> Unit, val onUnpin: (String) -> Unit, val changed: Int, val changed1: Int, val changed2: Int, val changed3: Int) : Function2<Composer, Int, Unit> {
    /**
     * Every argument is forwarded positionally; many lambdas share the () -> Unit type, so
     * swapping any of them still compiles but wires the wrong action.
     */
    override fun invoke(composer: Composer, changedFlags: Int) = articlesScreenLambda9(articles, sections, counts, visible, filter, onFilter, listStyle, expanded, padding, onRefresh, onSelect, onLongPress, onShare, onSave, onRead, onOpenArticle, onToggleRead, onNextPage, title, onTitleChange, listState, pinned, onPin, onUnpin, changed, changed1, changed2, changed3, composer, changedFlags)
}
