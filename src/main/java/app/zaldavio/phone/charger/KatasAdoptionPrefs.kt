/*
 * Persists the serialized adoption record as one string under a fixed key in app-private shared
 * preferences, for the core adoption store to read back and overwrite.
 */
package app.zaldavio.phone.charger

import android.content.Context
import androidx.core.content.edit
import app.zaldavio.core.KatasAdoptionPersistence

/** Device-local persistence for personal katas adoption. */
class KatasAdoptionPrefs(context: Context) : KatasAdoptionPersistence {
    private val prefs = context.getSharedPreferences(
        PREFS,
        Context.MODE_PRIVATE,
    )

    override fun load(): String? = prefs.getString(KEY, null)

    override fun save(json: String?) {
        prefs.edit {
            // Null removes the key, so a later load returns null again.
            if (json == null) remove(KEY) else putString(KEY, json)
        }
    }

    private companion object {
        const val PREFS = "lumia.katas.adopted"
        const val KEY = "adopted.v1"
    }
}
