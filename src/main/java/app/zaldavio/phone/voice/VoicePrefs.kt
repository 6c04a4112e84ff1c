package app.zaldavio.phone.voice

import android.content.Context
import android.content.SharedPreferences

/**
 * Voice-assistant preferences. Opt-in: [enabled] defaults to **false**.
 * [language] defaults to "system".
 */
class VoicePrefs(context: Context) {
    /**
     * The file name and the keys below are stored on disk. Renaming any of them resets the saved
     * choices.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("relo_voice", Context.MODE_PRIVATE)

    var enabled: Boolean
        get() = prefs.getBoolean(K_ENABLED, false)
        set(v) { prefs.edit().putBoolean(K_ENABLED, v).apply() }

    /**
     * A null from storage is mapped back to "system".
     */
    var language: String
        get() = prefs.getString(K_LANG, "system") ?: "system"
        set(v) { prefs.edit().putString(K_LANG, v).apply() }

    private companion object {
        // Whether the assistant is turned on.
        const val K_ENABLED = "voice_enabled_v1"
        const val K_LANG = "voice_language"
    }
}
