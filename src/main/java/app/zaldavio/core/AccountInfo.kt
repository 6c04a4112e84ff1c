/*
 * Parses an account JSON body into `AccountInfo` through a private wire type whose fields are all
 * nullable. Missing keys become an empty login or false flags rather than failing, and unknown
 * keys are ignored. `standaloneEntitlement` bundles the three mode flags for callers that check
 * access.
 */
package app.zaldavio.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Account fields used by the app (login, admin and device entitlements).
 */
data class AccountInfo(
    val login: String,
    val dev: Boolean,
    val admin: Boolean,
    val seroOwner: Boolean = false,
    val heroOwner: Boolean = false,
    val standalone: Boolean = false,
) {
    /** The account's general mode-access grants. */
    val standaloneEntitlement: StandaloneEntitlement
        get() = StandaloneEntitlement(
            standalone = standalone,
            seroOwner = seroOwner,
            heroOwner = heroOwner,
        )

    /**
     * Each field defaults to null, so `parse` can tell a missing `standalone` apart from an
     * explicit false.
     */
    @Serializable
    private data class Wire(
        val login: String? = null,
        val dev: Boolean? = null,
        val admin: Boolean? = null,
        val seroOwner: Boolean? = null,
        val heroOwner: Boolean? = null,
        val standalone: Boolean? = null,
    )

    companion object {
        private val json = Json { ignoreUnknownKeys = true }

        // A body that is not valid JSON, or that has values of the wrong type, makes
        // `decodeFromString` throw.
        fun parse(body: String): AccountInfo {
            val w = json.decodeFromString<Wire>(body)
            // The ownership flags are resolved first because the standalone default depends on
            // them. For example, {"heroOwner":true} gives standalone true, while
            // {"heroOwner":true,"standalone":false} keeps it false.
            val seroOwner = w.seroOwner ?: false
            val heroOwner = w.heroOwner ?: false
            return AccountInfo(
                login = w.login ?: "",
                dev = w.dev ?: false,
                admin = w.admin ?: false,
                seroOwner = seroOwner,
                heroOwner = heroOwner,
                // Without an explicit `standalone` field, either hardware ownership grants it.
                standalone = w.standalone ?: (seroOwner || heroOwner),
            )
        }
    }
}
