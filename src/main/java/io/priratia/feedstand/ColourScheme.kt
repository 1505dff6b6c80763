package io.priratia.feedstand

/** Colour families the app ships. */
enum class ColourScheme(val label: String) {
    /**
     * label is the display text; the enum name itself is never shown to users.
     */
    FEEDSTAND("Feedstand"),
    BLACK("Black"),
    ORANGE("Orange"),
    PRIDE("Pride"),
}
