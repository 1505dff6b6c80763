/*
 * Pairs a category's numeric id with its title; equality compares both fields.
 */
package io.priratia.feedstand.net

data class MfCategory(val id: Long, val title: String)
