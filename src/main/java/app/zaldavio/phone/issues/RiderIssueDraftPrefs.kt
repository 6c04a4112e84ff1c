/*
 * Persists one rider issue draft as three keys in a private preferences file, behind the
 * RiderIssueDraftStore interface. load rebuilds the draft from those keys, save writes all three
 * in a single edit, and clear removes all three together.
 */
package app.zaldavio.phone.issues

import android.content.Context
import android.content.SharedPreferences

import app.zaldavio.core.RiderIssueDraft
import app.zaldavio.core.RiderIssueDraftStore

import java.time.Instant

/** Keeps the rider issue draft in shared preferences. */
internal class RiderIssueDraftPrefs(context: Context) : RiderIssueDraftStore {
    private val prefs: SharedPreferences = context.getSharedPreferences("lumia.riderIssues", Context.MODE_PRIVATE)

    override fun load(): RiderIssueDraft? {
        // A missing title means there is no stored draft, so the body and timestamp are not read.
        val title = prefs.getString(KEY_TITLE, null) ?: return null
        val body = prefs.getString(KEY_BODY, "").orEmpty()
        // A missing timestamp falls back to 0, which is the epoch.
        val updatedAt = Instant.ofEpochMilli(prefs.getLong(KEY_AT, 0L))
        // A stored draft that fails hasContent is reported as null, the same as no draft.
        return RiderIssueDraft(title, body, updatedAt).takeIf { it.hasContent }
    }

    override fun save(draft: RiderIssueDraft) {
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        prefs.edit()
            .putString(KEY_TITLE, draft.title)
            .putString(KEY_BODY, draft.body)
            .putLong(KEY_AT, draft.updatedAt.toEpochMilli())
            .apply()
    }

    override fun clear() {
        prefs.edit()
            .remove(KEY_TITLE)
            .remove(KEY_BODY)
            .remove(KEY_AT)
            .apply()
    }

    private companion object {
        const val KEY_TITLE = "draft.title"
        const val KEY_BODY = "draft.body"
        const val KEY_AT = "draft.updatedAt"
    }
}
