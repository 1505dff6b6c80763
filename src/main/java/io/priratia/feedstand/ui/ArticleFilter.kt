package io.priratia.feedstand.ui

/** Current article list filter. */
data class ArticleFilter(
    val feedId: Long? = null,
    val groupId: Long? = null,
    val ungrouped: Boolean = false,
    val starredOnly: Boolean = false,
    val unreadOnly: Boolean = false,
)
