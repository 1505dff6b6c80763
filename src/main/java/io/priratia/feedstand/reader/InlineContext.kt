/*
 * Carries the colors and click callback shared by one conversion, and turns Compose URL link
 * clicks into plain URL callbacks.
 */
package io.priratia.feedstand.reader

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener

internal class InlineContext(
    val linkColor: Color,
    val codeBackground: Color,
    val onLinkClick: (String) -> Unit,
) {
    /**
     * Link annotations other than Url are ignored.
     */
    val linkListener = LinkInteractionListener { link -> (link as? LinkAnnotation.Url)?.let { onLinkClick(it.url) } }
}
