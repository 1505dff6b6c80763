package io.priratia.feedstand

sealed interface Screen {
    data object Articles : Screen

    data object ManageFeeds : Screen

    data object Preferences : Screen

    /** [initialInput] is an optional starting value for the input. */
    data class AddFeed(val initialInput: String? = null) : Screen

    /**
     * startIndex is a position within articleIds, not an article id itself.
     */
    data class Reader(val articleIds: List<Long>, val startIndex: Int) : Screen
}
