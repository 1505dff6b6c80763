package io.priratia.feedstand.ui

import io.priratia.feedstand.R

/**
 * The home-screen icon options. Each maps to a launcher alias plus a mipmap icon. Only one alias
 * is enabled at a time (see [applyAppIcon]).
 */
enum class AppIcon(
    val key: String,
    val label: String,
    val alias: String,
    val mipmapRes: Int,
) {
    /**
     * Each alias must match a launcher alias declared for the app, or enabling it fails. The key
     * and label are kept per entry, apart from the enum name.
     */
    DEFAULT("default", "Standard", "io.priratia.feedstand.IconDefault", R.mipmap.ic_launcher),
    BLACK("black", "Black", "io.priratia.feedstand.IconBlack", R.mipmap.ic_launcher_black),
    ORANGE("orange", "Orange", "io.priratia.feedstand.IconOrange", R.mipmap.ic_launcher_orange),
    PRIDE("pride", "Pride", "io.priratia.feedstand.IconPride", R.mipmap.ic_launcher_pride),
    RSS("rss", "RSS", "io.priratia.feedstand.IconRss", R.mipmap.ic_launcher_rss),
    BOOK("book", "Book", "io.priratia.feedstand.IconBook", R.mipmap.ic_launcher_book),
}
