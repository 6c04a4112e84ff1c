/*
 * Stores one opt-in flag for Health Connect writing in a private preferences file; the flag reads
 * false until something sets it.
 */
package app.zaldavio.phone.health

import android.content.Context
import android.content.SharedPreferences

/**
 * Opt-in für das Schreiben in Health Connect.
 *
 * Default AUS.
 */
class HealthWritePrefs(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("relo_health", Context.MODE_PRIVATE)

    var enabled: Boolean
        get() = prefs.getBoolean(KEY_ENABLED, false)
        set(value) {
            // apply() updates the in-memory value at once and saves it to disk later.
            prefs.edit().putBoolean(KEY_ENABLED, value).apply()
        }

    private companion object { const val KEY_ENABLED = "health_write_enabled" }
}
