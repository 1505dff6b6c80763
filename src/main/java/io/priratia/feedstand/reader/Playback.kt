package io.priratia.feedstand.reader

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * App-scoped playback state for the article read-aloud. A single [ArticleSpeaker] is shared, and
 * screens reflect the current state instead of owning the speaker.
 */
object Playback {
    private var speaker: ArticleSpeaker? = null

    /** True while audio is playing. */
    var speaking by mutableStateOf(false)
        private set

    /** The article currently being spoken, or null when idle. */
    var articleId by mutableStateOf<Long?>(null)
        private set

    /** Title of the article currently being spoken. */
    var title by mutableStateOf("")
        private set

    /** Start reading [text] aloud on [context]'s app. */
    fun play(context: Context, id: Long, articleTitle: String, text: String) {
        // The speaker is built lazily on first play and then reused, so later calls ignore their
        // context. The application context keeps the shared speaker from holding an activity.
        val s = speaker ?: ArticleSpeaker(context.applicationContext) { playing ->
            speaking = playing
            if (!playing) {
                // When playback ends, the id and title are cleared, so screens see idle rather
                // than the last article.
                articleId = null
                title = ""
            }
        }.also { speaker = it }
        // These are set before speaking starts, so the state already names the new article once
        // the speaker reports playing.
        articleId = id
        title = articleTitle
        s.speak(text)
    }

    /** Stop any playback. */
    fun stop() {
        // Does nothing if nothing has ever been played.
        speaker?.stop()
    }
}
