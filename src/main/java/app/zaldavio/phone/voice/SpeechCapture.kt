/*
 * Runs one speech-recognition session per start() call and hands results back through callbacks.
 * start() stores the three callbacks and reuses a single recognizer, creating it and attaching the
 * shared listener only when none exists. The listener reads the stored callbacks at event time, so
 * it always reports to whichever callbacks the latest start() supplied. stop() and cancel() act on
 * the current recognizer and do nothing if there is none. destroy() releases it and clears the
 * field, so a later start() builds a new one.
 */
package app.zaldavio.phone.voice

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

/**
 * Thin wrapper over Android's built-in [SpeechRecognizer] (no third-party deps).
 * [start] listens for one utterance in the chosen language, with partial results
 * for live transcript updates.
 *
 * Degrades gracefully: [available] is false on builds without a recognition service,
 * and `ERROR_INSUFFICIENT_PERMISSIONS` (mic denied) is reported via `onError(permissionDenied = true)`.
 */
class SpeechCapture(private val context: Context) {

    /**
     * Null until the first start() and again after destroy(); stop() and cancel() are no-ops while
     * it is null.
     */
    private var recognizer: SpeechRecognizer? = null
    /**
     * Replaced on every start(); the defaults do nothing, so events arriving before any start()
     * are dropped.
     */
    private var onPartial: (String) -> Unit = {}
    private var onFinal: (String) -> Unit = {}
    private var onError: (permissionDenied: Boolean) -> Unit = {}

    val available: Boolean get() = SpeechRecognizer.isRecognitionAvailable(context)

    fun start(
        lang: String,
        onPartial: (String) -> Unit,
        onFinal: (String) -> Unit,
        onError: (permissionDenied: Boolean) -> Unit,
    ) {
        this.onPartial = onPartial
        this.onFinal = onFinal
        this.onError = onError
        // The listener is attached only at creation, and that single listener serves every later
        // start().
        val r = recognizer ?: SpeechRecognizer.createSpeechRecognizer(context).also {
            it.setRecognitionListener(listener)
            recognizer = it
        }
        r.startListening(intent(lang))
    }

    fun stop() { recognizer?.stopListening() }
    fun cancel() { recognizer?.cancel() }
    fun destroy() { recognizer?.destroy(); recognizer = null }

    private fun intent(lang: String) = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        // Only the exact code "fr" selects French; "system", "en", "FR" or anything else falls
        // back to en-US.
        putExtra(RecognizerIntent.EXTRA_LANGUAGE, if (lang == "fr") "fr-FR" else "en-US")
        putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
    }

    /**
     * Declared after start(), but start() can only run after construction, so this listener always
     * exists by the time it is attached.
     */
    private val listener = object : RecognitionListener {
        override fun onPartialResults(partialResults: Bundle?) {
            first(partialResults)?.let { onPartial(it) }
        }
        override fun onResults(results: Bundle?) {
            // A null bundle or an empty result list still calls onFinal, passing "", so every
            // results event ends the utterance exactly once.
            onFinal(first(results) ?: "")
        }
        override fun onError(error: Int) {
            if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
                // The qualifier is required because inside this object the bare name onError would
                // refer to the overridden onError(Int).
                this@SpeechCapture.onError(true)
            } else {
                onFinal("") // any other error ends the utterance with an empty transcript
            }
        }
        // Returns the first recognition string, or null if the bundle, the list or its first entry
        // is missing.
        private fun first(b: Bundle?): String? =
            b?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()

        // The remaining callbacks are unused and do nothing.
        override fun onReadyForSpeech(params: Bundle?) = Unit
        override fun onBeginningOfSpeech() = Unit
        override fun onRmsChanged(rmsdB: Float) = Unit
        override fun onBufferReceived(buffer: ByteArray?) = Unit
        override fun onEndOfSpeech() = Unit
        override fun onEvent(eventType: Int, params: Bundle?) = Unit
    }
}
