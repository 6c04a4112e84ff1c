/*
 * Stores whether onboarding is done as one boolean in private shared preferences, reading false
 * until set.
 */
package app.zaldavio.phone

import android.content.Context

/**
 * One-shot onboarding completion marker.
 */
class OnboardingStore(context: Context) {
    private val prefs = context.getSharedPreferences("lumia.onboarding", Context.MODE_PRIVATE)
    var hasOnboarded: Boolean
        get() = prefs.getBoolean(KEY, false)
        set(value) {
            // apply() updates the in-memory value at once and writes to disk in the background.
            prefs.edit().putBoolean(KEY, value).apply()
        }

    private companion object {
        const val KEY = "hasOnboarded"
    }
}
