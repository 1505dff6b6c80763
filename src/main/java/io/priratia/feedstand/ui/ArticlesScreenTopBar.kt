/*
 * Draws the articles screen's title area in one of two modes, chosen by whether searchQuery is
 * null. In search mode it shows a single-line field bound to the query and takes focus on entry.
 * Otherwise it shows a title derived from the filter, which shrinks while pressed and scrolls the
 * list to the top when tapped. During a refresh the title fades and a full-colour copy fills it
 * from the left in step with refreshProgress.
 */
package io.priratia.feedstand.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.text.style.TextOverflow
import io.priratia.feedstand.data.GroupEntity
import io.priratia.feedstand.scrollArticlesToTop
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ArticlesScreenTopBar(
    private val searchQuery: String?,
    private val onSearchQueryChange: (String?) -> Unit,
    private val filter: ArticleFilter,
    private val feedTitles: Map<Long, String>,
    private val groups: List<GroupEntity>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val refreshing: Boolean,
    private val refreshProgress: Float,
) {

    @Composable
    operator fun invoke() {
        if (searchQuery != null) {
            // remember keeps one requester across recompositions, so the effect and the modifier
            // refer to the same object.
            val focusRequester = remember { FocusRequester() }
            // Keyed on Unit, the effect runs once each time search mode enters composition, not on
            // every keystroke.
            LaunchedEffect(Unit) { focusSearchField(focusRequester) }
            BasicTextField(
                value = searchQuery,
                onValueChange = onSearchQueryChange,
                singleLine = true,
                textStyle = MaterialTheme.typography.bodyLarge.copy(
                    color = MaterialTheme.colorScheme.onSurface
                ),
                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                decorationBox = { innerTextField ->
                    SearchDecoration(searchQuery, innerTextField)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focusRequester)
            )
        } else {
            // Tinted only when no starred, feed or group filter applies; the ungrouped flag is not
            // checked here, so an ungrouped view is still tinted.
            val isTinted = !filter.starredOnly && filter.feedId == null && filter.groupId == null
            val interactionSource = remember { MutableInteractionSource() }
            val isLogoPressed by interactionSource.collectIsPressedAsState()
            // Pressing springs the scale down to 0.94, and releasing springs it back to 1.
            val logoScale by animateFloatAsState(
                targetValue = if (isLogoPressed) 0.94f else 1f,
                animationSpec = spring(stiffness = 1500f),
                label = "wordmark-pulse",
            )
            // Branch order sets priority: starredOnly beats feedId, feedId beats groupId, and
            // groupId beats ungrouped. For example, a feedId with no entry in feedTitles falls
            // back to "Articles".
            val text = when {
                filter.starredOnly -> "Starred"
                filter.feedId != null -> feedTitles[filter.feedId] ?: "Articles"
                filter.groupId != null -> groups.firstOrNull { it.id == filter.groupId }?.name
                    ?: "Articles"
                filter.ungrouped -> "Ungrouped"
                else -> "feedstand."
            }
            val titleColor = when {
                isTinted -> MaterialTheme.colorScheme.primary
                else -> MaterialTheme.colorScheme.onSurface
            }
            // indication = null drops the ripple, so the scale animation is the only press
            // feedback; the shared interactionSource drives isLogoPressed.
            Box(
                modifier = Modifier
                    .scale(logoScale)
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        onClick = { scope.launch { listState.scrollArticlesToTop() } },
                    ),
            ) {
                // While refreshing, this copy drops to 25% alpha and serves as the unfilled track.
                Text(
                    text = text,
                    color = if (refreshing) titleColor.copy(alpha = 0.25f) else titleColor,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleLarge,
                )
                if (refreshing) {
                    // Progress is clamped to 0..1 and eased over 350 ms, so jumps fill smoothly;
                    // for example, 1.3 becomes 1.
                    val progress by animateFloatAsState(
                        targetValue = refreshProgress.coerceIn(0f, 1f),
                        animationSpec = tween(durationMillis = 350),
                        label = "fill-fraction",
                    )
                    // Full-colour copy of the title, clipped from the left to the refresh progress,
                    // drawn over the faded one.
                    val brandModifier = Modifier.drawWithContent {
                        // Only the left fraction of the width is drawn; for example, a width of
                        // 200 px at progress 0.4 shows the first 80 px.
                        clipRect(right = size.width * progress) { this@drawWithContent.drawContent() }
                    }
                    // Uses the same text, style and overflow as the faded title, so both lay out
                    // identically and the overlay lines up inside the Box.
                    Text(
                        text = text,
                        color = titleColor,
                        modifier = brandModifier,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.titleLarge,
                    )
                }
            }
        }
    }
}
