/*
 * Draws the area behind a swiped row from the dismiss box's current direction and the article.
 */
package io.priratia.feedstand.ui

import androidx.compose.material3.SwipeToDismissBoxState
import androidx.compose.runtime.Composable
import io.priratia.feedstand.data.ArticleRow

@Composable
internal fun SwipeBackground(
    dismissState: SwipeToDismissBoxState,
    article: ArticleRow,
) {
    SwipeActionBackground(dismissState.dismissDirection, article)
}
