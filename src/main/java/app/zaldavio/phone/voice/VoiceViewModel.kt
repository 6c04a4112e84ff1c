package app.zaldavio.phone.voice

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import app.zaldavio.core.LocalIntentParser
import app.zaldavio.core.VoiceLanguage
import app.zaldavio.phone.R
import app.zaldavio.phone.WheelSessionViewModel
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Backs the voice controls: toggle, language, push-to-talk capture, parse →
 *  execute → spoken reply. Bound to the live [WheelSessionViewModel] so commands act on
 *  the current session. */
class VoiceViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * VoicePrefs holds the stored values; the flows below start from it so the UI shows the saved
     * toggle and language at once.
     */
    private val prefs = VoicePrefs(app)
    private val capture = SpeechCapture(app)
    private val synth = VoiceSynth(app)
    private val media = MediaControl(app)

    private var executor: VoiceExecutor? = null

    private val _enabled = MutableStateFlow(prefs.enabled)
    val enabled: StateFlow<Boolean> = _enabled.asStateFlow()
    private val _language = MutableStateFlow(prefs.language)
    val language: StateFlow<String> = _language.asStateFlow()
    /** What "System" actually means right now (en / fr). */
    private val _resolvedLanguage = MutableStateFlow(resolveLang(prefs.language))
    val resolvedLanguage: StateFlow<String> = _resolvedLanguage.asStateFlow()
    private val _isListening = MutableStateFlow(false)
    val isListening: StateFlow<Boolean> = _isListening.asStateFlow()
    private val _partial = MutableStateFlow("")
    val partial: StateFlow<String> = _partial.asStateFlow()
    private val _lastReply = MutableStateFlow("")
    val lastReply: StateFlow<String> = _lastReply.asStateFlow()

    private fun resolveLang(stored: String): String =
        VoiceLanguage.resolve(stored, Locale.getDefault().language)

    /** True when the device offers speech recognition at all. */
    val recognitionAvailable: Boolean get() = capture.available
    val hasRecordPermission: Boolean
        get() = ContextCompat.checkSelfPermission(
            getApplication(), Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED

    /** Binds the executor to the live session. Only the first call has an effect. */
    fun bind(session: WheelSessionViewModel) {
        // Later sessions are ignored, so commands keep acting on the first bound session.
        if (executor != null) return
        executor = VoiceExecutor(
            media = media,
            snapshot = {
                val st = session.ui.value
                VoiceSnapshot(st.link.isLiveNow, st.liveTelemetry, session.isPassenger.value)
            },
            sendHeadlight = { session.setHeadlight(it) },
            sendDrl = { session.setDrl(it) },
            sendHorn = { session.horn() },
        )
    }

    fun setEnabled(on: Boolean) {
        prefs.enabled = on
        _enabled.value = on
        // Disabling mid-capture clears the listening state directly instead of waiting for a
        // result callback.
        if (!on) cancelPtt()
    }

    fun setLanguage(lang: String) {
        prefs.language = lang
        _language.value = lang
        val resolved = resolveLang(lang)
        _resolvedLanguage.value = resolved
        // The synth gets the resolved code, never "system".
        synth.setLanguage(resolved)
    }

    /** Reflects the RECORD_AUDIO grant result in the UI. */
    fun onPermissionResult(granted: Boolean) { _permissionDenied.value = !granted }

    private val _permissionDenied = MutableStateFlow(false)
    val permissionDenied: StateFlow<Boolean> = _permissionDenied.asStateFlow()

    /** Begin push-to-talk (button down). No-op unless enabled and not already listening.
     *  If RECORD_AUDIO isn't granted yet, surfaces [permissionDenied] so the Activity can
     *  request it; the press is dropped until the user retries. */
    fun beginPtt() {
        if (!_enabled.value || _isListening.value) return
        // The press is dropped rather than queued, so the user must press again after granting.
        if (!hasRecordPermission) { _permissionDenied.value = true; return }
        _permissionDenied.value = false
        synth.stop()                       // stop any reply still being spoken
        _partial.value = ""
        // Set before capture starts so a second press during startup is rejected by the guard
        // above.
        _isListening.value = true
        capture.start(_resolvedLanguage.value, onPartial = { _partial.value = it },
            onFinal = { finalizeTranscript(it) },
            onError = { denied -> _permissionDenied.value = denied; _isListening.value = false; _partial.value = "" })
    }

    /** Release the push-to-talk (button up) — finalize what was heard. */
    fun endPtt() {
        if (!_isListening.value) return
        // Listening stays true until onResult or onError arrives, so a new press is ignored until
        // the transcript is handled.
        capture.stop()
    }

    private fun cancelPtt() {
        capture.cancel()
        _isListening.value = false
        _partial.value = ""
    }

    private fun finalizeTranscript(transcript: String) {
        // Cleared before the empty check so a blank transcript still releases the UI.
        _isListening.value = false
        _partial.value = ""
        val trimmed = transcript.trim()
        if (trimmed.isEmpty()) return
        // Resolve against the language actually selected (never "System").
        val regionalized = _resolvedLanguage.value
        val intent = LocalIntentParser.parse(trimmed)
        // No executor means bind was never called; the reply then says not connected, in the
        // resolved language.
        val reply = executor?.execute(intent, regionalized)
            ?: VoiceReplies.of(regionalized).notConnected
        _lastReply.value = reply
        synth.speak(reply, regionalized)
    }

    override fun onCleared() {
        // Releases the recognizer and the speech engine along with the model.
        capture.destroy()
        synth.shutdown()
    }

    companion object {
        /**
         * Keys are the values stored in prefs and passed to VoiceLanguage.resolve; the ints are
         * label resources.
         */
        val LANGUAGES: List<Pair<String, Int>> = listOf(
            "system" to R.string.voice_lang_system,
            "en" to R.string.voice_lang_en,
            "fr" to R.string.voice_lang_fr,
        )
    }
}
