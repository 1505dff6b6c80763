/*
 * Converts an HTML string into a flat list of Block values, and can flatten those blocks back into
 * plain text. htmlToBlocks parses the HTML with Jsoup and strips script-like and interactive
 * elements. appendBlocks then walks the body: block tags go to dedicated handlers, and runs of
 * other nodes are batched into paragraphs. Inline runs go through inlineText, which builds an
 * AnnotatedString using styles and a link listener from one shared InlineContext and then trims
 * outer whitespace. Paragraph images are split out into their own image blocks, because inline
 * rendering skips img.
 */
package io.priratia.feedstand.reader

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode

/** Block-level elements treated as block containers by [appendBlocks]. */
private val BLOCK_TAGS = setOf(
    "p",
    "h1",
    "h2",
    "h3",
    "h4",
    "h5",
    "h6",
    "blockquote",
    "pre",
    "ul",
    "ol",
    "img",
    "figure",
    "hr",
    "table",
    "div",
    "section",
    "article",
    "main",
    "aside",
    "header",
    "footer",
    "video",
    "picture",
    "details",
)

fun htmlToBlocks(
    html: String,
    baseUrl: String?,
    linkColor: Color,
    codeBackground: Color,
    onLinkClick: (String) -> Unit,
): List<Block> {
    val doc =
        try {
            // A null baseUrl becomes an empty base, so relative URLs later fall back to their raw
            // attribute value and fail the http-prefix checks.
            Jsoup.parse(html, baseUrl ?: "")
        } catch (e: Exception) {
            // A parse failure yields no blocks instead of an exception reaching the caller.
            return emptyList()
        }
    // These are removed before walking, so none of their text, such as script source or button
    // labels, leaks into paragraphs.
    doc.select("script, style, noscript, iframe, form, button, svg").remove()
    val ctx = InlineContext(linkColor, codeBackground, onLinkClick)
    val out = mutableListOf<Block>()
    appendBlocks(doc.body(), out, ctx)
    return out
}

private fun appendBlocks(
    container: Element,
    out: MutableList<Block>,
    ctx: InlineContext,
) {
    // Consecutive non-block nodes (text, inline elements, unknown tags) collect here and become
    // one paragraph when a block tag or the end of the container is reached.
    val pending = mutableListOf<Node>()
    fun flush() {
        if (pending.isNotEmpty()) {
            val text = inlineText(pending, ctx)
            // Whitespace-only runs between block elements, such as source newlines, produce no
            // paragraph.
            if (text.text.isNotBlank()) out.add(Block.Paragraph(text))
            pending.clear()
        }
    }
    for (child in container.childNodes()) {
        val el = child as? Element
        if (el == null || el.tagName() !in BLOCK_TAGS) {
            pending.add(child)
            continue
        }
        // Flushing first keeps document order, so text that precedes a block is emitted before it.
        flush()
        when (el.tagName()) {
            "p" -> paragraphWithImages(el, out, ctx)
            "h1", "h2", "h3", "h4", "h5", "h6" -> {
                // "h3" gives level 3; the matched tag names guarantee a single digit after the h.
                val level = el.tagName().substring(1).toInt()
                val text = inlineText(el.childNodes(), ctx)
                if (text.text.isNotBlank()) out.add(Block.Heading(level, text))
            }
            "blockquote" -> {
                val inner = mutableListOf<Block>()
                // Recursing into a fresh list keeps nested blocks inside the Quote rather than in
                // out.
                appendBlocks(el, inner, ctx)
                if (inner.isNotEmpty()) out.add(Block.Quote(inner))
            }
            "pre" -> {
                // wholeText keeps the original spacing and line breaks; only outer newline
                // characters are removed, so the first line's indentation survives.
                val code = el.wholeText().trim('\n')
                if (code.isNotBlank()) out.add(Block.Code(code))
            }
            "ol", "ul" -> {
                // Only direct li children count, and empty items are dropped; a list nested inside
                // an li is flattened into that item's inline text.
                val items =
                    el.children()
                        .filter { it.tagName() == "li" }
                        .map { inlineText(it.childNodes(), ctx) }
                        .filter { it.text.isNotBlank() }
                if (items.isNotEmpty()) out.add(Block.Bullets(el.tagName() == "ol", items))
            }
            "figure" -> {
                val img = el.selectFirst("img")
                val caption = el.selectFirst("figcaption")?.text()?.takeIf { it.isNotBlank() }
                // If imageBlock rejects the figure's image, nothing is added for the whole figure;
                // only a figure without any img is walked as a container.
                if (img != null) imageBlock(img, caption)?.let(out::add) else appendBlocks(el, out, ctx)
            }
            "picture" -> el.selectFirst("img")?.let { imageBlock(it, null)?.let(out::add) }
            "img" -> imageBlock(el, null)?.let(out::add)
            "hr" -> out.add(Block.Rule)
            "table" -> if (el.text().isNotBlank()) out.add(Block.Table(tableText(el)))
            // Players and disclosure widgets are dropped.
            "video", "details" -> Unit
            else -> appendBlocks(el, out, ctx) // div, section, article, main, aside, header, footer
        }
    }
    // Emits any inline run that follows the last block child.
    flush()
}

/**
 * Text before and after each image becomes a separate paragraph, with the image block placed
 * between them in order.
 */
private fun paragraphWithImages(
    p: Element,
    out: MutableList<Block>,
    ctx: InlineContext,
) {
    val pending = mutableListOf<Node>()
    fun flush() {
        if (pending.isNotEmpty()) {
            val text = inlineText(pending, ctx)
            if (text.text.isNotBlank()) out.add(Block.Paragraph(text))
            pending.clear()
        }
    }
    for (child in p.childNodes()) {
        val img =
            when (child) {
                is Element -> if (child.tagName() == "img") child else child.selectFirst("img")
                else -> null
            }
        if (img != null) {
            flush()
            imageBlock(img, null)?.let(out::add)
            // For a wrapper around an image, such as a link, the image comes first and the
            // wrapper's direct non-img children follow as plain inline nodes; the wrapper tag
            // itself is not kept.
            if (child !is Element || child.tagName() != "img") pending.addAll(child.childNodes().filter { it !is Element || it.tagName() != "img" })
        } else {
            pending.add(child)
        }
    }
    flush()
}

private fun imageBlock(
    img: Element,
    caption: String?,
): Block.Image? {
    // Tries src and then the lazy-load attributes, preferring the resolved absolute URL over the
    // raw value; the first candidate starting with http wins.
    val url =
        sequenceOf("src", "data-src", "data-lazy-src")
            .map { img.absUrl(it).ifEmpty { img.attr(it) } }
            .firstOrNull { it.startsWith("http") }
            ?: img.attr("srcset").split(',').firstOrNull()?.trim()?.substringBefore(' ')?.takeIf { it.startsWith("http") }
            ?: return null
    return Block.Image(url, img.attr("alt").takeIf { it.isNotBlank() }, caption)
}

/**
 * Each tr becomes one line, with its cells joined by "  |  ". select searches all descendants, so
 * rows of nested tables are included too.
 */
private fun tableText(table: Element): String =
    table.select("tr").joinToString("\n") { row ->
        row.select("th, td").joinToString("  |  ") { it.text() }
    }

/**
 * Each paragraph, heading, list item and image caption ends with ". " and a newline; quotes
 * contribute their inner blocks, and code, rules and tables add nothing.
 */
fun blocksToPlainText(blocks: List<Block>): String =
    buildString {
        fun walk(block: Block) {
            when (block) {
                is Block.Paragraph -> append(block.text.text).append(". \n")
                is Block.Heading -> append(block.text.text).append(". \n")
                is Block.Quote -> block.blocks.forEach(::walk)
                is Block.Bullets -> block.items.forEach { append(it.text).append(". \n") }
                is Block.Image -> block.caption?.let { append(it).append(". \n") }
                is Block.Code, is Block.Rule, is Block.Table -> Unit
            }
        }
        blocks.forEach(::walk)
    }

/**
 * Builds styled text from the nodes in order, then trims outer whitespace so indentation from the
 * HTML source does not start or end a block.
 */
private fun inlineText(
    nodes: List<Node>,
    ctx: InlineContext,
): AnnotatedString = trimAnnotated(buildAnnotatedString { nodes.forEach { appendInline(it, ctx) } })

private fun AnnotatedString.Builder.appendInline(
    node: Node,
    ctx: InlineContext,
) {
    when (node) {
        is TextNode -> append(node.text())
        is Element ->
            when (node.tagName()) {
                "strong", "b" -> spanned(SpanStyle(fontWeight = FontWeight.Bold), node, ctx)
                "em", "i", "cite", "dfn" -> spanned(SpanStyle(fontStyle = FontStyle.Italic), node, ctx)
                "sub", "sup", "small" -> spanned(SpanStyle(), node, ctx)
                "code", "kbd", "samp", "tt" ->
                    spanned(
                        SpanStyle(
                            fontFamily = FontFamily.Monospace,
                            background = ctx.codeBackground,
                        ),
                        node,
                        ctx,
                    )
                "a" -> {
                    // Links resolve the same way as images: mailto links, and relative links when
                    // no base URL was given, fail the http check and keep only their text.
                    val href = node.absUrl("href").ifEmpty { node.attr("href") }
                    if (href.startsWith("http")) {
                        // Clicks on this span reach onLinkClick through ctx.linkListener.
                        withLink(
                            LinkAnnotation.Url(
                                href,
                                TextLinkStyles(SpanStyle(color = ctx.linkColor, textDecoration = TextDecoration.Underline)),
                                ctx.linkListener,
                            ),
                        ) { node.childNodes().forEach { appendInline(it, ctx) } }
                    } else {
                        node.childNodes().forEach { appendInline(it, ctx) }
                    }
                }
                "br" -> append('\n')
                // Images are not rendered inline.
                "img" -> Unit
                else -> node.childNodes().forEach { appendInline(it, ctx) }
            }
        else -> Unit
    }
}

private fun AnnotatedString.Builder.spanned(
    style: SpanStyle,
    node: Element,
    ctx: InlineContext,
) {
    // pushStyle and pop bracket the children so the style covers exactly their text, and nested
    // styles stack.
    pushStyle(style)
    node.childNodes().forEach { appendInline(it, ctx) }
    pop()
}

/** Trim leading/trailing whitespace (spaces, newlines) from an AnnotatedString, preserving styles. */
private fun trimAnnotated(s: AnnotatedString): AnnotatedString {
    val text = s.text
    val start = text.indexOfFirst { !it.isWhitespace() }
    // Empty or all-whitespace input returns an empty string, which callers treat as blank.
    if (start == -1) return AnnotatedString("")
    val end = text.indexOfLast { !it.isWhitespace() }
    // subSequence keeps the styles and links that overlap the kept range.
    return s.subSequence(start, end + 1)
}
