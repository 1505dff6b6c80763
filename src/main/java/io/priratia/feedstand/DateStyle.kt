/*
 * Two ways of showing dates: relative or absolute.
 */
package io.priratia.feedstand

enum class DateStyle { RELATIVE, ABSOLUTE }
