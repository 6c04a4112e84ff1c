package app.zaldavio.phone.voice

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale

/**
 * Speaks replies aloud via Android [TextToSpeech]. Language is set per utterance to
 * EN/FR. Degrades silently if the engine isn't ready.
 */
class VoiceSynth(context: Context) {

    /**
     * Set by the init callback, which may come later. Until it reports SUCCESS, every call except
     * shutdown does nothing.
     */
    private var ready = false
    private val tts: TextToSpeech = TextToSpeech(context.applicationContext) { status ->
        ready = status == TextToSpeech.SUCCESS
    }

    fun setLanguage(lang: String) {
        if (ready) tts.setLanguage(if (lang == "fr") Locale.FRENCH else Locale.ENGLISH)
    }

    fun speak(text: String, lang: String) {
        if (!ready || text.isEmpty()) return
        // The locale is set again for each utterance, because the reply language may differ from
        // the last setLanguage.
        tts.setLanguage(if (lang == "fr") Locale.FRENCH else Locale.ENGLISH)
        // QUEUE_FLUSH cuts off any reply still speaking, so only the latest one is heard.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "voice-reply")
    }

    fun stop() { if (ready) tts.stop() }
    fun shutdown() { tts.shutdown() }
}
