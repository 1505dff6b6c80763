/*
 * Two font choices, serif and sans, declared as an enum.
 */
package io.priratia.feedstand

enum class ReaderFont { SERIF, SANS }
