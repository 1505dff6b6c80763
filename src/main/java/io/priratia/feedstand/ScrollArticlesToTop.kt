/*
 * Jumps a lazy list to its first item at once, without animation.
 */
package io.priratia.feedstand

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun LazyListState.scrollArticlesToTop() {
	scrollToItem(index = 0)
}
