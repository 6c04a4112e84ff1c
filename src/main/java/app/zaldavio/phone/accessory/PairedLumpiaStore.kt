package app.zaldavio.phone.accessory

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The Lumpias ever paired from this phone, keyed by name. Names are only
 * ever added, never removed.
 */
class PairedLumpiaStore private constructor(context: Context) {

    /**
     * The application context is kept so this process-wide singleton never holds an Activity.
     */
    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * With a non-null default getStringSet never returns null, so the !! holds; sorting gives the
     * same order on every load.
     */
    private val _names = MutableStateFlow(
        prefs.getStringSet(KEY, emptySet())!!.toList().sorted(),
    )

    /** Every recorded Lumpia name, sorted. */
    val names: StateFlow<List<String>> = _names.asStateFlow()

    /** Record [name] once; repeats and blanks are no-ops. */
    fun record(name: String) {
        // Names are trimmed before the duplicate check, so " A" and "A" count as one name.
        val clean = name.trim()
        if (clean.isEmpty() || clean in _names.value) return
        val updated = (_names.value + clean).sorted()
        _names.value = updated
        // The flow is updated first, so collectors see the name before apply() finishes its
        // asynchronous write. A new set is stored each time.
        prefs.edit().putStringSet(KEY, updated.toSet()).apply()
    }

    companion object {
        private const val PREFS = "lumia.pairedLumpias"
        private const val KEY = "names"

        @Volatile private var instance: PairedLumpiaStore? = null

        fun get(context: Context): PairedLumpiaStore =
            instance ?: synchronized(this) {
                // This is a second check under the lock, so two racing callers still get one
                // instance.
                instance ?: PairedLumpiaStore(context).also { instance = it }
            }
    }
}
