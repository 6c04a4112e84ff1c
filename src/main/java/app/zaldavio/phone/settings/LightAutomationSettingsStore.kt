/*
 * Maps a whole LightAutomation config to and from flat SharedPreferences keys. These hold a
 * top-level switch, two status rules under the "parked" and "charging" prefixes, and a dusk rule
 * with a kind and a time window. Reading rebuilds every field with a fallback for missing or
 * unrecognised values. Writing puts all keys through one editor committed by a single apply.
 */
package app.zaldavio.phone.settings

import android.content.SharedPreferences

import app.zaldavio.core.DuskRule
import app.zaldavio.core.DuskScheduleKind
import app.zaldavio.core.LightAction
import app.zaldavio.core.LightAutomation
import app.zaldavio.core.LightStatusRule
import app.zaldavio.core.TimeOfDay

class LightAutomationSettingsStore(private val prefs: SharedPreferences) : LightAutomationSettings {

    /**
     * The getter does not throw on bad stored data: unknown enum names fall back (dusk kind to
     * SUN, rule actions to KEEP), and missing times fall back to 19:00 and 6:30.
     */
    override var lightAutomation: LightAutomation
        get() = LightAutomation(
            enabled = prefs.getBoolean(K_LA_ENABLED, false),
            parked = rule("parked"),
            charging = rule("charging"),
            dusk = DuskRule(
                enabled = prefs.getBoolean(K_DUSK_ENABLED, false),
                kind = prefs.getString(K_DUSK_KIND, null)
                    ?.let { runCatching { DuskScheduleKind.valueOf(it) }.getOrNull() }
                    ?: DuskScheduleKind.SUN,
                windowStart = time(K_DUSK_START, TimeOfDay(19, 0)),
                windowEnd = time(K_DUSK_END, TimeOfDay(6, 30)),
            ),
        )
        set(v) = prefs.edit().apply {
            putBoolean(K_LA_ENABLED, v.enabled)
            // The prefix must match the one passed to rule() in the getter, since both build keys
            // such as la_parked_head and la_parked_drl.
            putRule("parked", v.parked)
            putRule("charging", v.charging)
            putBoolean(K_DUSK_ENABLED, v.dusk.enabled)
            putString(K_DUSK_KIND, v.dusk.kind.name)
            putTime(K_DUSK_START, v.dusk.windowStart)
            putTime(K_DUSK_END, v.dusk.windowEnd)
        }.apply()

    private fun rule(prefix: String) = LightStatusRule(
        headlight = enumVal(prefs.getString("la_${prefix}_head", null), LightAction.KEEP),
        drl = enumVal(prefs.getString("la_${prefix}_drl", null), LightAction.KEEP),
    )

    private fun SharedPreferences.Editor.putRule(prefix: String, r: LightStatusRule) = apply {
        putString("la_${prefix}_head", r.headlight.name)
        putString("la_${prefix}_drl", r.drl.name)
    }

    /** Stored as minutes of day; a negative value means unset. */
    private fun time(key: String, fallback: TimeOfDay): TimeOfDay {
        val m = prefs.getInt(key, -1)
        // Example: a stored 1170 splits into hours 1170 / 60 = 19 and minutes 1170 % 60 = 30,
        // giving 19:30.
        return if (m < 0) fallback else TimeOfDay(m / 60, m % 60)
    }

    private fun SharedPreferences.Editor.putTime(key: String, t: TimeOfDay) =
        putInt(key, t.minutesOfDay)

    /**
     * runCatching absorbs the exception enumValueOf throws for a name not in E, so a stale or
     * renamed stored entry reads as the fallback.
     */
    private inline fun <reified E : Enum<E>> enumVal(name: String?, fallback: E): E =
        name?.let { runCatching { enumValueOf<E>(it) }.getOrNull() } ?: fallback

    private companion object {
        private const val K_LA_ENABLED = "la_enabled"
        private const val K_DUSK_ENABLED = "la_dusk_enabled"
        private const val K_DUSK_KIND = "la_dusk_kind"
        private const val K_DUSK_START = "la_dusk_start"
        private const val K_DUSK_END = "la_dusk_end"
    }
}
