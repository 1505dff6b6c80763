/*
 * Defines the closed set of content block kinds; headings, paragraphs and list items carry styled
 * text, while code and tables carry plain strings.
 */
package io.priratia.feedstand.reader

import androidx.compose.ui.text.AnnotatedString

sealed interface Block {
    data class Heading(val level: Int, val text: AnnotatedString) : Block
    data class Paragraph(val text: AnnotatedString) : Block
    /**
     * Holds child blocks, so quotes can nest recursively.
     */
    data class Quote(val blocks: List<Block>) : Block
    data class Bullets(val ordered: Boolean, val items: List<AnnotatedString>) : Block
    data class Code(val text: String) : Block
    data class Table(val plainText: String) : Block // Table content is kept as plain text
    data class Image(val src: String, val alt: String?, val caption: String?) : Block
    data object Rule : Block
}
