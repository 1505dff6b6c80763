/*
 * Bundles list display settings into one value; defaults are comfortable density, thumbnails, two
 * summary lines.
 */
package io.priratia.feedstand

data class ListStyle(
    val density: ListDensity = ListDensity.COMFORTABLE,
    val thumbnails: Boolean = true,
    val summaryLines: Int = 2,
    val titleFont: TitleFont = TitleFont.SERIF,
    val dateStyle: DateStyle = DateStyle.RELATIVE,
)
