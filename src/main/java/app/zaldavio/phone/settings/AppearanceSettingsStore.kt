/*
 * Stores the theme name in SharedPreferences and returns "Amber" when nothing is saved; each
 * assignment writes through with an asynchronous apply.
 */
package app.zaldavio.phone.settings

import android.content.SharedPreferences

class AppearanceSettingsStore(private val prefs: SharedPreferences) : AppearanceSettings {

    override var themeName: String
        get() = prefs.getString(K_THEME, "Amber") ?: "Amber"
        set(v) { prefs.edit().putString(K_THEME, v).apply() }

    private companion object {
        private const val K_THEME = "theme_name"
    }
}
