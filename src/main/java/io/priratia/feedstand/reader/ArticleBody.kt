/*
 * Renders a parsed article as lazy-list items. articleBlocks emits one item per Block and wraps
 * each in BlockFrame, which centers it in a rail of at most maxWidth with 24dp side margins.
 * BlockView then chooses a layout for each Block subtype. Quotes call BlockView again with quoted
 * styles, so their inner blocks use the quote text style. When markedIndex matches an item, that
 * item gets a resume tick.
 */
package io.priratia.feedstand.reader

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import io.priratia.feedstand.ui.ReaderPalette
import io.priratia.feedstand.ui.ReaderTextStyles

/** The parsed blocks as LazyListScope items, each inside the reader's center content rail. */
fun LazyListScope.articleBlocks(
    blocks: List<Block>,
    styles: ReaderTextStyles,
    palette: ReaderPalette,
    maxWidth: Dp,
    markedIndex: Int? = null,
) = items(blocks.size) { i ->
    BlockFrame(maxWidth, i == markedIndex, palette) { BlockView(blocks[i], styles, palette) }
}

/** A block's content rail, with the resume-position tick hugging its leading edge when marked. */
@Composable
private fun BlockFrame(
    maxWidth: Dp,
    marked: Boolean = false,
    palette: ReaderPalette? = null,
    content: @Composable () -> Unit,
) {
    // The outer box spans the full width minus 24dp on each side and top-centers the rail, so on
    // wide screens the content sits in the middle.
    Box(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp),
        contentAlignment = Alignment.TopCenter,
    ) {
        // widthIn caps the rail at maxWidth, and fillMaxWidth lets narrower screens use all the
        // remaining width; on a 400dp screen with maxWidth 680dp, the rail is 352dp.
        Box(modifier = Modifier.widthIn(max = maxWidth).fillMaxWidth()) {
            content()
            // The tick takes its color from the palette, so a marked frame with no palette draws
            // nothing.
            if (marked && palette != null) {
                // The tick is drawn after the content so it sits on top. Its -14dp x offset places
                // it in the 24dp side margin, and being 3dp wide it ends 11dp before the content's
                // leading edge.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .offset(x = (-14).dp, y = 6.dp)
                        .width(3.dp)
                        .height(24.dp)
                        .background(palette.link)
                        .semantics { contentDescription = "Resumed reading here" },
                )
            }
        }
    }
}

/** Renders one block of the article. */
@Composable
private fun BlockView(block: Block, styles: ReaderTextStyles, palette: ReaderPalette) {
    // Each branch adds its own spacing, mostly 16dp below, because the list items have no spacing
    // between them.
    when (block) {
        is Block.Paragraph -> Text(
            text = block.text,
            style = styles.body,
            modifier = Modifier.padding(bottom = 16.dp),
        )
        is Block.Heading -> Text(
            text = block.text,
            style = styles.heading(block.level),
            modifier = Modifier.padding(top = 16.dp, bottom = 12.dp),
        )
        is Block.Quote -> Row(
            modifier = Modifier.padding(bottom = 16.dp).height(IntrinsicSize.Min),
        ) {
            // The Row's IntrinsicSize.Min height gives fillMaxHeight a bounded height, so the bar
            // stretches to match the quoted content.
            Box(Modifier.width(3.dp).fillMaxHeight().background(palette.rule))
            Column(Modifier.padding(start = 16.dp)) {
                // Quoted blocks recurse with the quoted styles, and nested quotes apply quoted()
                // again.
                block.blocks.forEach { BlockView(it, styles.quoted(), palette) }
            }
        }
        is Block.Code -> Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 16.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(palette.codeBackground)
                .horizontalScroll(rememberScrollState()),
        ) {
            // With softWrap off, code lines stay intact and wide lines scroll sideways inside the
            // box instead of wrapping.
            Text(text = block.text, style = styles.code, softWrap = false, modifier = Modifier.padding(14.dp))
        }
        is Block.Bullets -> Column(modifier = Modifier.padding(bottom = 16.dp)) {
            // Ordered lists number from one, so index 0 shows "1.".
            block.items.forEachIndexed { index, item ->
                Row(modifier = Modifier.padding(bottom = 6.dp)) {
                    // The fixed 28dp marker column keeps item text aligned whether the marker is a
                    // bullet or a multi-digit number.
                    Text(
                        text = if (block.ordered) "${index + 1}." else "•",
                        style = styles.body,
                        modifier = Modifier.width(28.dp),
                    )
                    Text(text = item, style = styles.body)
                }
            }
        }
        is Block.Image -> Column(modifier = Modifier.padding(bottom = 16.dp)) {
            // FillWidth scales the image to the rail's width while keeping its aspect ratio; the
            // clipped codeBackground fills the area behind it.
            AsyncImage(
                model = block.src,
                contentDescription = block.alt,
                contentScale = ContentScale.FillWidth,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(palette.codeBackground),
            )
            // A caption is shown only when it is non-null.
            block.caption?.let {
                Text(it, style = styles.caption, modifier = Modifier.padding(top = 8.dp))
            }
        }
        is Block.Rule -> Box(
            modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
            contentAlignment = Alignment.Center,
        ) {
            // A short 56dp hairline centered between 24dp gaps above and below.
            Box(Modifier.width(56.dp).height(1.dp).background(palette.rule))
        }
        is Block.Table -> Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 16.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(palette.codeBackground)
                .horizontalScroll(rememberScrollState()),
        ) {
            // Tables show their plainText in the code style inside the same scrolling box as code
            // blocks, so they need no column layout.
            Text(text = block.plainText, style = styles.code, softWrap = false, modifier = Modifier.padding(14.dp))
        }
    }
}

/** Styles for quoted content: the body text takes the quote style. */
private fun ReaderTextStyles.quoted() = copy(body = quote)
