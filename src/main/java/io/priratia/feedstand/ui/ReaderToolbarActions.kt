/*
 * Renders the reader's top-bar buttons: listen, display options, star and share. Listen, star and
 * share read articleState and appear only while it holds an article; share also needs a link.
 * Speaking goes through Playback, starring runs toggleStarred in the given scope, and sharing
 * opens a system chooser.
 */
package io.priratia.feedstand.ui

import android.content.Context
import android.content.Intent

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import io.priratia.feedstand.data.ArticleEntity
import io.priratia.feedstand.data.FeedRepository
import io.priratia.feedstand.reader.Block
import io.priratia.feedstand.reader.Playback
import io.priratia.feedstand.reader.blocksToPlainText

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Reader top-bar actions; the article buttons are shown only once the article is loaded. */
@Composable
internal fun RowScope.ReaderToolbarActions(
    speakingThis: Boolean,
    context: Context,
    blocks: List<Block>,
    onDisplayOptions: () -> Unit,
    scope: CoroutineScope,
    repository: FeedRepository,
    articleState: MutableState<ArticleEntity?>,
    palette: ReaderPalette,
) {
    // Each handler is remembered, keyed on the values it reads, so recomposition reuses it until
    // one of them changes.
    articleState.value?.let { article ->
        val onSpeak = remember(speakingThis, context, article, blocks) {
            {
                // The same button stops playback when this article is speaking and starts it
                // otherwise.
                if (speakingThis) {
                    Playback.stop()
                } else {
                    Playback.play(
                        context,
                        article.id,
                        article.title,
                        "${article.title}.\n${blocksToPlainText(blocks)}",
                    )
                }
            }
        }
        IconButton(onClick = onSpeak) { ListenIndicator(speakingThis, palette) }
    }
    TextButton(onClick = onDisplayOptions) { FontSizeLabel(palette) }
    // The state is read a second time so the display-options button sits between listen and star.
    articleState.value?.let { article ->
        val onStar = remember(scope, repository, article) {
            {
                scope.launch { toggleStarred(repository, article, articleState) }
                // Yields Unit so the lambda's type is () -> Unit, which onClick expects, rather
                // than the launched Job.
                Unit
            }
        }
        IconButton(onClick = onStar) { StarIcon(article, palette) }
        article.link?.let { link ->
            val onShare = remember(article, context) {
                {
                    val intent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, link)
                    }
                    // The chooser asks the user to pick the target app on every share.
                    context.startActivity(Intent.createChooser(intent, "Share article"))
                }
            }
            IconButton(onClick = onShare) { ShareIcon(palette) }
        }
    }
}
