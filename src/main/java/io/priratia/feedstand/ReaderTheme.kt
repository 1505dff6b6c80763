/*
 * Lists the reader color themes selectable through ReaderStyle's theme field, whose default is
 * SYSTEM.
 */
package io.priratia.feedstand

enum class ReaderTheme {
    SYSTEM,
    LIGHT,
    SEPIA,
    DARK,
}
