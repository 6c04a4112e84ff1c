package app.zaldavio.phone

import android.content.Context
import app.zaldavio.core.EntryGate
import java.io.File

/**
 * Persists the entry-gate "door" the user has already resolved (see [EntryGate]).
 */
class EntryGateStore(private val context: Context) {
    private val prefs = context.getSharedPreferences("lumia.entryGate", Context.MODE_PRIVATE)

    /** The persisted door, or null when none has been resolved yet. */
    var resolvedDoor: EntryGate.Door?
        get() = prefs.getString(KEY_DOOR, null)?.let { saved -> EntryGate.Door.entries.firstOrNull { it.name == saved } }
        /**
         * Stored by enum name. A stored name that matches no Door reads back as null, meaning
         * unresolved. Writing null drops the key.
         */
        private set(value) {
            prefs.edit().putString(KEY_DOOR, value?.name).apply()
        }

    fun resolve(door: EntryGate.Door) {
        resolvedDoor = door
    }

    /**
     * Whether the entry picker must be shown. Persists a silent resolution when [EntryGate] finds one;
     * the answer itself is computed from the door stored before that resolution.
     */
    fun needsEntry(signedIn: Boolean, hasLegacyOnboarded: Boolean = hasLegacyUse()): Boolean {
        // Captured before the silent write, so the answer reflects the earlier state.
        val saved = resolvedDoor
        EntryGate.silentResolution(saved, signedIn, hasLegacyOnboarded)?.let { resolvedDoor = it }
        return EntryGate.needsEntry(saved, signedIn, hasLegacyOnboarded)
    }

    /**
     * Whether this install was used before: a remembered device or wheel, or a non-empty rides folder.
     */
    private fun hasLegacyUse(): Boolean {
        // A missing rides folder, or one whose listing fails, counts as no prior use.
        val last = LastDeviceStore(context)
        return last.load() != null || last.loadWheel() != null ||
            (File(context.filesDir, "rides").let { it.isDirectory && (it.listFiles()?.isNotEmpty() == true) })
    }

    private companion object {
        const val KEY_DOOR = "resolvedDoor"
    }
}
