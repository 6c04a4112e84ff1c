/*
 * Stores the two rider integers in the SharedPreferences it is given. Each get reads the
 * preferences and each set writes them, so nothing is cached here.
 */
package app.zaldavio.phone.settings

import android.content.SharedPreferences

class RiderSettingsStore(
    private val prefs: SharedPreferences,
) : RiderSettings {
    // 0 means the value was never set.
    override var hrMaxBpm: Int
        get() = prefs.getInt(K_HR_MAX, 0)
        set(value) { prefs.edit().putInt(K_HR_MAX, value).apply() }

    override var riderAge: Int
        get() = prefs.getInt(K_RIDER_AGE, 0)
        set(value) { prefs.edit().putInt(K_RIDER_AGE, value).apply() }

    /**
     * Renaming these keys orphans values already saved.
     */
    private companion object {
        const val K_HR_MAX = "hr_max_bpm"
        const val K_RIDER_AGE = "rider_age"
    }
}
