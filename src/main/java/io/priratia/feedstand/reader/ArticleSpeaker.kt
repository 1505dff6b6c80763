package io.priratia.feedstand.reader

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale

/**
 * A thin wrapper over Android's built-in [TextToSpeech] engine for reading a
 * single article aloud. The engine itself is initialized asynchronously;
 * [speak] may be called immediately and the text will be held until the engine
 * is ready.
 *
 * Callers must eventually call [release] to free the engine.
 */
class ArticleSpeaker(
    context: Context,
    private val onSpeakingChange: (Boolean) -> Unit,
) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var ready = false
    private var pendingText: String? = null

    /**
     * The application context is used so the engine does not hold an Activity alive.
     */
    private val tts: TextToSpeech = TextToSpeech(context.applicationContext) { status ->
        ready = status == TextToSpeech.SUCCESS
        if (ready) {
            tts.language = Locale.getDefault()
            tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) = Unit
                override fun onDone(utteranceId: String?) {
                    if (utteranceId == LAST_UTTERANCE) notifySpeaking(false)
                }
                override fun onError(utteranceId: String?) {
                    if (utteranceId == LAST_UTTERANCE) notifySpeaking(false)
                }
                @Deprecated("Older engines still call this overload")
                override fun onError(utteranceId: String?, errorCode: Int) {
                    if (utteranceId == LAST_UTTERANCE) notifySpeaking(false)
                }
            })
            // Text queued before initialization is spoken here; only the latest speak call
            // survives, since speak overwrites pendingText.
            pendingText?.also {
                pendingText = null
                speakNow(it)
            }
        }
    }

    /** Speak the given text. No-op if blank. */
    fun speak(text: String) {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return
        if (ready) {
            speakNow(trimmed)
        } else {
            pendingText = trimmed
        }
    }

    fun stop() {
        tts.stop()
        notifySpeaking(false)
    }

    /** Stop playback and release the underlying engine. */
    fun release() {
        tts.stop()
        tts.shutdown()
    }

    private fun speakNow(text: String) {
        // TextToSpeech has a hard cap per utterance (TextToSpeech.getMaxSpeechInputLength).
        // Chunk long articles across multiple utterances.
        val maxChunk = TextToSpeech.getMaxSpeechInputLength() - 1
        val chunks = chunk(text, maxChunk)
        if (chunks.isEmpty()) return

        // Only the final chunk gets LAST_UTTERANCE, so the listener reports speaking stopped once,
        // after the whole article.
        chunks.forEachIndexed { index, chunk ->
            val utteranceId = if (index == chunks.lastIndex) LAST_UTTERANCE else "chunk-$index"
            // Flush the queue on the first chunk so a previous read's leftover
            // chunks can't be appended to this one.
            val mode = if (index == 0) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD
            tts.speak(chunk, mode, null, utteranceId)
        }
        notifySpeaking(true)
    }

    /**
     * Splits text into pieces of at most max characters, each ending on the chosen break
     * character, so no text is dropped. A sentence break is only used past half the window, e.g.
     * max 4000 ignores a period at 1500.
     */
    private fun chunk(text: String, max: Int): List<String> {
        if (text.length <= max) return listOf(text)
        val out = mutableListOf<String>()
        var remaining = text
        while (remaining.length > max) {
            // Prefer breaking on a sentence boundary, then whitespace, then hard.
            val window = remaining.substring(0, max)
            val sentenceEnd = window.lastIndexOfAny(charArrayOf('.', '!', '?', '\n'))
            val breakAt = when {
                // A space at index 0 is skipped and a hard cut at max - 1 is used instead, so
                // every piece is non-empty and the loop always advances.
                sentenceEnd > max / 2 -> sentenceEnd
                else -> window.lastIndexOf(' ').takeIf { it > 0 } ?: (max - 1)
            }
            out.add(remaining.substring(0, breakAt + 1))
            remaining = remaining.substring(breakAt + 1)
        }
        // A trailing remainder of only whitespace is dropped rather than spoken as its own
        // utterance.
        if (remaining.isNotBlank()) out.add(remaining)
        return out
    }

    private fun notifySpeaking(value: Boolean) {
        // Engine callbacks arrive off the main thread; posting keeps onSpeakingChange on the main
        // looper.
        mainHandler.post { onSpeakingChange(value) }
    }

    companion object {
        private const val LAST_UTTERANCE = "feedstand-last"
    }
}
