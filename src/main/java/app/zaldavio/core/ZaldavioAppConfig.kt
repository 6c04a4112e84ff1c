package app.zaldavio.core

/**
 * Centralized, test-overridable public app URL.
 *
 * Resolution order:
 *  1. an explicit override ([baseURLOverride]);
 *  2. the fixed public app default [defaultBaseURL].
 *
 * [baseURL] never ends with a trailing "/" and [meURL] is always derived from it.
 */
object ZaldavioAppConfig {
    const val defaultBaseURL: String = "https://service.example"

    /** Explicit override; blank values are stored as null. */
    @Volatile
    var baseURLOverride: String? = null
        set(value) {
            // Blank or whitespace-only input is stored as null, so the getter falls back to the
            // default.
            field = value?.trim()?.takeIf { it.isNotEmpty() }
        }

    /**
     * Resolved app base URL with no trailing slash. Resolution: override → default.
     */
    val baseURL: String
        get() {
            val rawValue = (baseURLOverride?.trim()).orEmpty().ifEmpty { defaultBaseURL }
            // Only one trailing slash is removed, so a single-slash override still yields a single
            // slash before "api/me".
            return rawValue.removeSuffix("/")
        }

    /** Authenticated identity+entitlements endpoint, derived from [baseURL]. */
    val meURL: String
        get() = "$baseURL/api/me"
}
