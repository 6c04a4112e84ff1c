/*
 * Keeps the relay consent choice in private shared preferences, stored by enum name and read back
 * with NOT_ASKED as the fallback.
 */
package app.zaldavio.phone

import android.content.Context
import android.content.SharedPreferences
import app.zaldavio.core.RelayConsent

/**
 * Persists the user's relay consent decision, device-local.
 */
class RelayConsentStore(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("lumia.relayConsent", Context.MODE_PRIVATE)

    /**
     * A missing value, or a stored name matching no current Consent entry, reads as NOT_ASKED.
     */
    var consent: RelayConsent.Consent
        get() = prefs.getString(KEY, null)
            ?.let { name -> RelayConsent.Consent.entries.firstOrNull { it.name == name } }
            ?: RelayConsent.Consent.NOT_ASKED
        set(value) {
            // apply() commits to disk in the background, but later reads in this process already
            // see the new value.
            prefs.edit().putString(KEY, value.name).apply()
        }

    /**
     * Always [RelayConsent.Capability.AWAITING_ENCRYPTION], whatever the consent.
     */
    val capability: RelayConsent.Capability
        get() = RelayConsent.Capability.AWAITING_ENCRYPTION

    private companion object {
        const val KEY = "consent"
    }
}
