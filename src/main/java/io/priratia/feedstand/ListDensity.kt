/*
 * Three list layout densities: compact, comfortable, or card-based.
 */
package io.priratia.feedstand

enum class ListDensity { COMPACT, COMFORTABLE, CARDS }
