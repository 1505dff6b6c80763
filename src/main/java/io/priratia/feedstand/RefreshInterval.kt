package io.priratia.feedstand

/** Feed refresh interval choices, each with its length in minutes and a display label. */
@Suppress("MagicNumber")
enum class RefreshInterval(val minutes: Long, val label: String) {
    /**
     * MANUAL uses zero minutes; the largest, D24, is 1440 minutes (24 × 60).
     */
    MANUAL(0, "Manual only"),
    M30(30, "Every 30 minutes"),
    H1(60, "Every hour"),
    H3(180, "Every 3 hours"),
    H6(360, "Every 6 hours"),
    H12(720, "Every 12 hours"),
    D24(1440, "Once a day"),
}
