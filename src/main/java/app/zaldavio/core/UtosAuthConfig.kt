package app.zaldavio.core

/**
 * utos server endpoints and OAuth client settings. Override hooks
 * ([setBaseURLOverride]/[setClientIDOverride]) let a build swap the instance
 * without editing code.
 */
object UtosAuthConfig {


    // Default instance + OAuth client.
    const val defaultBaseURL = "https://sync.example"
    const val defaultClientID = "YOUR_CLIENT_ID"
    const val defaultRedirectURI = "lumpiapp://oauth-callback"

    // Requested scopes at sign-in.
    const val scope = "read:user write:repository"

    /**
     * Trims input; null, empty or all-whitespace values become null so callers fall back to the
     * defaults.
     */
    private fun nonEmpty(s: String?): String? {
        val t = s?.trim()
        return if (t.isNullOrEmpty()) null else t
    }

    /**
     * Volatile so an override set on one thread is seen by getters on other threads.
     */
    @Volatile private var baseURLOverride: String? = null
    @Volatile private var clientIDOverride: String? = null

    // Scopes for sign-in; the same token either way.
    val defaultScopes: String get() = scope
    val writeScopes: String get() = scope
    fun scopes(write: Boolean): String = scope

    val baseURL: String
        get() {
            val raw = nonEmpty(baseURLOverride) ?: defaultBaseURL
            return if (raw.endsWith("/")) raw.dropLast(1) else raw
        }

    val clientID: String get() = nonEmpty(clientIDOverride) ?: defaultClientID

    /** No effective OAuth client id → sign-in can't start. */
    val isConfigured: Boolean get() = clientID.isNotEmpty()

    val redirectURI: String get() = defaultRedirectURI

    /** The custom-scheme the OAuth callback returns to (e.g. "lumpiapp"). */
    val callbackScheme: String
        get() {
            val uri = redirectURI
            // Without "://" the whole URI is kept before trimming at the first colon.
            val end = uri.indexOf("://")
            val s = if (end == -1) uri else uri.substring(0, end)
            // Trim anything after another ":" (mis-keyed "lumpiapp:" → lumpiapp).
            return s.substringBefore(":")
        }

    val authorizeURL: String get() = "$baseURL/login/oauth/authorize"
    val tokenURL: String get() = "$baseURL/login/oauth/access_token"
    val userURL: String get() = "$baseURL/api/v1/user"
    val signUpURL: String get() = "$baseURL/user/sign_up"

    fun repoURL(user: String): String = "$baseURL/api/v1/repos/$user/rides"
    val createRepoURL: String get() = "$baseURL/api/v1/user/repos"

    val scopes: String get() = defaultScopes

    /**
     * A null or blank value clears the override, restoring the default.
     */
    fun setBaseURLOverride(v: String?) { baseURLOverride = nonEmpty(v) }
    fun setClientIDOverride(v: String?) { clientIDOverride = nonEmpty(v) }
}
