package io.priratia.feedstand.ui

class DrawerItemsContentTypeFactory<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * Index must be within items, or the list lookup throws; null content types are allowed.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
