/*
 * Keeps charge profiles in memory as a StateFlow and saves the whole list to shared preferences as
 * one JSON array string. The list is read once, when the single instance is built. After that, add
 * and remove replace the flow's list with a new one and then rewrite the full array. Callers get
 * the store through get, which builds it at most once, from the application context.
 */
package app.zaldavio.phone.charger

import android.content.Context
import android.content.SharedPreferences
import app.zaldavio.core.WheelChargeProfile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists [WheelChargeProfile]s, each a named cell-count preset, as a JSON array in shared
 * preferences. The current list is exposed as [profiles].
 */
class WheelChargeProfileStore private constructor(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * load() runs during construction and reads prefs, so prefs must be declared above this line.
     */
    private val _profiles = MutableStateFlow(load())
    val profiles: StateFlow<List<WheelChargeProfile>> = _profiles.asStateFlow()

    fun add(name: String, cellCount: Int): WheelChargeProfile {
        val profile = WheelChargeProfile.create(name, cellCount)
        _profiles.value = _profiles.value + profile
        persist()
        return profile
    }

    fun remove(id: String) {
        // An unknown id leaves the list as it was, but the array is still rewritten.
        _profiles.value = _profiles.value.filterNot { it.id == id }
        persist()
    }

    fun profile(id: String): WheelChargeProfile? = _profiles.value.firstOrNull { it.id == id }

    private fun load(): List<WheelChargeProfile> {
        val raw = prefs.getString(KEY, null) ?: return emptyList()
        // If any entry is malformed or lacks a key, the whole stored list is dropped and an empty
        // list is returned.
        return runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).map { i ->
                val o = array.getJSONObject(i)
                WheelChargeProfile(
                    id = o.getString("id"),
                    name = o.getString("name"),
                    cellCount = o.getInt("cellCount"),
                )
            }
        }.getOrDefault(emptyList())
    }

    private fun persist() {
        val array = JSONArray()
        for (p in _profiles.value) {
            array.put(
                JSONObject()
                    .put("id", p.id).put("name", p.name).put("cellCount", p.cellCount),
            )
        }
        // apply() writes in the background, and readers already see the new list through the flow.
        prefs.edit().putString(KEY, array.toString()).apply()
    }

    companion object {
        private const val PREFS = "lumia.wheelChargeProfiles"
        private const val KEY = "profiles.v1"

        @Volatile
        private var INSTANCE: WheelChargeProfileStore? = null

        fun get(context: Context): WheelChargeProfileStore =
            INSTANCE ?: synchronized(this) {
                // The second null check inside the lock stops two threads that both saw null from
                // building two stores.
                INSTANCE ?: WheelChargeProfileStore(context.applicationContext).also { INSTANCE = it }
            }
    }
}
