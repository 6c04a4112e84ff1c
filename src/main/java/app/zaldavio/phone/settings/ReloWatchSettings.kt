/*
 * Keeps the watch's desired mode and theme-mirroring flag in a private "lumia.relo" preferences
 * file. Each property reads on every get and writes with an asynchronous apply.
 */
package app.zaldavio.phone.settings

import android.content.Context
import android.content.SharedPreferences

import app.zaldavio.core.WatchMode

/**
 * Relo Watch preferences: which [WatchMode] the watch should run, and whether
 * the watch follows the phone's theme.
 */
class ReloWatchSettings(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("lumia.relo", Context.MODE_PRIVATE)

    var desiredMode: WatchMode
        get() {
            val name = prefs.getString(KEY_DESIRED_MODE, null)
            // Matching by name against WatchMode.entries means a missing or unrecognised stored
            // name yields COMPANION instead of throwing.
            return WatchMode.entries.firstOrNull { it.name == name } ?: WatchMode.COMPANION
        }
        set(value) {
            prefs.edit().putString(KEY_DESIRED_MODE, value.name).apply()
        }

    /**
     * Reads true when nothing is stored.
     */
    var mirrorsPhoneTheme: Boolean
        get() = prefs.getBoolean(KEY_MIRRORS_THEME, true)
        set(value) {
            prefs.edit().putBoolean(KEY_MIRRORS_THEME, value).apply()
        }

    private companion object {
        const val KEY_DESIRED_MODE = "lumia.relo.desiredMode"
        const val KEY_MIRRORS_THEME = "lumia.relo.mirrorsPhoneTheme"
    }
}
