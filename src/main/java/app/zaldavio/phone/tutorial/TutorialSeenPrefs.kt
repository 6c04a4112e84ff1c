/*
 * Persists one boolean seen flag per tutorial id in a private SharedPreferences file.
 */
package app.zaldavio.phone.tutorial

import android.content.Context
import android.content.SharedPreferences
import app.zaldavio.core.TutorialSeenStore

/**
 * [TutorialSeenStore] over a dedicated `"lumia.tutorial"`
 * SharedPreferences file. Keys: `lumia.tutorial.seen.<id>` (boolean).
 */
class TutorialSeenPrefs(context: Context) : TutorialSeenStore {

    private val prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * A missing key reads as false, so a new or cleared id counts as unseen.
     */
    override fun hasSeen(id: String): Boolean = prefs.getBoolean(key(id), false)

    override fun markSeen(id: String) {
        prefs.edit().putBoolean(key(id), true).apply()
    }

    /**
     * A single editor batches every removal into one apply; an empty list applies an empty edit,
     * and ids not listed keep their flags.
     */
    override fun clearAll(ids: List<String>) {
        prefs.edit().apply {
            ids.forEach { remove(key(it)) }
        }.apply()
    }

    /**
     * For example, id "welcome" gives key "lumia.tutorial.seen.welcome".
     */
    private fun key(id: String) = "$PREFIX.$id"

    private companion object {
        const val FILE = "lumia.tutorial"
        const val PREFIX = "lumia.tutorial.seen"
    }
}
