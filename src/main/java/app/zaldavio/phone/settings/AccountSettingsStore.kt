/*
 * Backs the cloud sync flag with a SharedPreferences boolean that reads false until first set, and
 * applies each write asynchronously.
 */
package app.zaldavio.phone.settings

import android.content.SharedPreferences

class AccountSettingsStore(private val prefs: SharedPreferences) : AccountSettings {

    override var cloudSyncEnabled: Boolean
        get() = prefs.getBoolean(K_CLOUD_SYNC, false)
        set(v) { prefs.edit().putBoolean(K_CLOUD_SYNC, v).apply() }

    private companion object {
        private const val K_CLOUD_SYNC = "cloud_sync_enabled"
    }
}
