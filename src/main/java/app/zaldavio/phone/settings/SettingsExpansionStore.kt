/*
 * Remembers whether each settings section is expanded, as one boolean per string key in its own
 * private preferences file.
 */
package app.zaldavio.phone.settings

import android.content.Context

/**
 * Persists per-section disclosure state so an expanded section
 * stays expanded across recompositions.
 */
class SettingsExpansionStore(context: Context) {
    private val prefs = context.getSharedPreferences("lumia.settings.expand", Context.MODE_PRIVATE)

    /**
     * Until a key is first written, the caller's default is returned.
     */
    fun isExpanded(key: String, default: Boolean): Boolean = prefs.getBoolean(key, default)
    fun setExpanded(key: String, expanded: Boolean) {
        prefs.edit().putBoolean(key, expanded).apply()
    }

    /**
     * These strings are the stored keys, so changing one resets that section to the default its
     * caller passes.
     */
    companion object {
        const val STATUS = "connection"
        const val ABOUT = "about"
        const val RIDE_SETUP = "rideSetup"
        const val ACCOUNT = "account"
        const val APPEARANCE = "appearance"
        const val VOICE = "voice"
        const val KATAS = "katas"
        const val DEBUG = "debug"
    }
}
