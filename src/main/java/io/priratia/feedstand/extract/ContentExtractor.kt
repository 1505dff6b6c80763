package io.priratia.feedstand.extract

import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element

/**
 * Scores candidate HTML nodes (paragraph-density heuristic in the spirit of
 * readability) to select the main article body, and cleans it minimally
 * (absolutising image URLs and links, stripping obvious boilerplate).
 */
object ContentExtractor {

    private val POSITIVE = Regex(
        "article|body|content|entry|main|post|text|blog|story",
        RegexOption.IGNORE_CASE,
    )
    private val NEGATIVE = Regex(
        "combx|comment|share|social|sidebar|side-bar|widget|promo|related|" +
            "footer|foot|nav|menu|meta|advert|sponsor|shopping|banner|" +
            "breadcrumb|pager|popup|masthead",
        RegexOption.IGNORE_CASE,
    )

    fun extract(html: String, baseUrl: String): String? {
        val doc = try {
            Jsoup.parse(html, baseUrl)
        } catch (_: Exception) {
            return null
        }
        // These elements are removed before any selection, so their text never counts toward a
        // candidate's length or score.
        doc.select("script, style, noscript, nav, footer, aside, form, iframe, header, button, svg")
            .remove()

        val candidate = semanticCandidate(doc) ?: scoredCandidate(doc) ?: return null
        clean(candidate)
        absolutise(candidate)
        // Length is checked after cleaning, so a body that was mostly boilerplate is rejected.
        if (candidate.text().length < MIN_TEXT_LENGTH) return null
        return candidate.html()
    }

    // A semantic landmark — <article>, role="main", or <main> — already marks
    // the body explicitly. Returns nothing when a landmark is absent, or
    // present more than once (ambiguous which one is the body) — callers
    // fall through to the scorer below.
    private fun semanticCandidate(doc: Document): Element? {
        for (selector in listOf("article", "[role=main]", "main")) {
            val matches = doc.select(selector)
            if (matches.size == 1 && matches[0].text().length >= MIN_TEXT_LENGTH) return matches[0]
        }
        return null
    }

    // Readability-ish: each paragraph contributes its parent a score based on
    // length and punctuation density; the highest scorer, discounted by how
    // link-dense it is, wins.
    private fun scoredCandidate(doc: Document): Element? {
        val scores = HashMap<Element, Double>()
        for (p in doc.select("p, pre, td")) {
            val text = p.text()
            // Shorter text nodes such as captions and bylines add nothing to the score.
            if (text.length < 25) continue
            var commas = 0
            for (char in text) if (char == ',') commas++
            val base = 1.0 + commas + minOf(text.length / 100, 3)
            val parent = p.parent() ?: continue
            // A container's class and id weight is added only once, when it is first seen, so the
            // tally starts from that weight.
            scores[parent] = (scores[parent] ?: classWeight(parent)) + base
            val grand = parent.parent()
            if (grand != null) {
                // The grandparent gets half credit, so a wrapper around several paragraph blocks
                // can still outscore each block.
                scores[grand] = (scores[grand] ?: classWeight(grand)) + base / 2
            }
        }
        val best = scores.entries
            .map { it.key to it.value * (1 - linkDensity(it.key)) }
            .maxByOrNull { it.second }
        // The threshold rejects pages where no container gathered enough paragraph weight to count
        // as a body.
        return if (best != null && best.second > 10) best.first else null
    }

    private fun classWeight(el: Element): Double {
        val ident = "${el.className()} ${el.id()}"
        var weight = 0.0
        if (POSITIVE.containsMatchIn(ident)) weight += 25.0
        if (NEGATIVE.containsMatchIn(ident)) weight -= 25.0
        return weight
    }

    private fun linkDensity(el: Element): Double {
        val textLength = el.text().length
        // An empty element counts as all links, so its score is multiplied by zero.
        if (textLength == 0) return 1.0
        val linkLength = el.select("a").sumOf { it.text().length }
        return linkLength.toDouble() / textLength
    }

    // Remove leftover boilerplate nested inside the chosen container.
    private fun clean(candidate: Element) {
        // Going deepest first means nested boilerplate is removed before its container's text is
        // measured.
        for (el in candidate.select("div, ul, ol, section, table").reversed()) {
            if (el === candidate) continue
            val text = el.text()
            val ident = "${el.className()} ${el.id()}"
            if (NEGATIVE.containsMatchIn(ident) && text.length < 200) {
                el.remove()
                continue
            }
            // Short, mostly-link blocks without images are treated as link lists; blocks with
            // images are kept as figures.
            if (text.length < 100 && linkDensity(el) > 0.5 && el.select("img").isEmpty()) {
                el.remove()
            }
        }
    }

    private fun absolutise(candidate: Element) {
        for (img in candidate.select("img")) {
            // The first attribute that resolves to a non-empty absolute URL wins, so a lazy-load
            // source replaces an empty src.
            val src = listOf("src", "data-src", "data-lazy-src")
                .map { img.absUrl(it) }
                .firstOrNull { it.isNotEmpty() }
            if (src != null) img.attr("src", src)
        }
        for (anchor in candidate.select("a[href]")) {
            val href = anchor.absUrl("href")
            if (href.isNotEmpty()) anchor.attr("href", href)
        }
    }

    // Shorter bodies are not treated as articles.
    private const val MIN_TEXT_LENGTH = 250
}
