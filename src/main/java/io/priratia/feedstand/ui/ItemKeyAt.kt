package io.priratia.feedstand.ui

class ItemKeyAt(
    private val key: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Indexing throws IndexOutOfBoundsException when i is outside items.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
