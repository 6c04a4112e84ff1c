/*
 * Loads and saves LightingPrefs in a private "relo_lighting" preferences file, one key per field.
 * The mode is stored as its key and read back through LightingMode.fromKey, and signalsEnabled and
 * brakeEnabled read true when unset.
 */
package app.zaldavio.phone.settings

import android.content.Context

import app.zaldavio.core.LightingMode
import app.zaldavio.core.LightingPrefs

class LightingStore(context: Context) {

    private val prefs = context.getSharedPreferences("relo_lighting", Context.MODE_PRIVATE)

    /**
     * toSet() copies the stored set, so callers never hold the instance SharedPreferences
     * returned, which that API says must not be modified.
     */
    fun load(): LightingPrefs = LightingPrefs(
        mode = LightingMode.fromKey(prefs.getString(K_MODE, null)),
        staticPresetId = prefs.getString(K_STATIC, null),
        favouriteIds = prefs.getStringSet(K_FAVES, emptySet()).orEmpty().toSet(),
        signalsEnabled = prefs.getBoolean(K_SIGNALS, true),
        brakeEnabled = prefs.getBoolean(K_BRAKE, true),
        reactive = LightingPrefs.Reactive(prefs.getString(K_REACTIVE_EFFECT, null)),
    )

    fun save(p: LightingPrefs) {
        // All fields go through one editor and one asynchronous apply, so they are saved together;
        // a null preset or effect id removes its key.
        prefs.edit()
            .putString(K_MODE, p.mode.key)
            .putString(K_STATIC, p.staticPresetId)
            .putStringSet(K_FAVES, p.favouriteIds)
            .putBoolean(K_SIGNALS, p.signalsEnabled)
            .putBoolean(K_BRAKE, p.brakeEnabled)
            .putString(K_REACTIVE_EFFECT, p.reactive.selectedEffectId)
            .apply()
    }

    private companion object {
        const val K_MODE = "lighting_mode"
        const val K_STATIC = "lighting_static_preset"
        const val K_FAVES = "lighting_favourites"
        const val K_SIGNALS = "lighting_signals_enabled"
        const val K_BRAKE = "lighting_brake_enabled"
        const val K_REACTIVE_EFFECT = "lighting_reactive_effect"
    }
}
