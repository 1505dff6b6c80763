package io.priratia.feedstand.ui

class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Indexing throws IndexOutOfBoundsException when i is outside items.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
