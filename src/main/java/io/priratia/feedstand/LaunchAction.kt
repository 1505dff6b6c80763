package io.priratia.feedstand

/** Actions the app can be launched with. */
sealed interface LaunchAction {
    /**
     * Id selects one article; Search and AddFeed carry no data.
     */
    data class OpenArticle(val id: Long) : LaunchAction
    data object Search : LaunchAction
    data object AddFeed : LaunchAction
    data class Share(val url: String) : LaunchAction
}
