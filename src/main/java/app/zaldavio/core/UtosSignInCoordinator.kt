package app.zaldavio.core

class UtosSignInCoordinator(
    private val http: HttpClient,
    private val store: UtosTokenStore,
    private val browser: AuthBrowserLauncher,
) {
    val isSignedIn: Boolean get() = store.load() != null
    val isConfigured: Boolean get() = UtosAuthConfig.isConfigured

    /** Drive the full OAuth flow and persist the resulting token. Returns the identity, or null if it couldn't be fetched. */
    suspend fun signIn(): UtosIdentity? {
        if (!UtosAuthConfig.isConfigured) throw UtosOAuthError.NotConfigured
        val pkce = Pkce.generate()
        val state = OAuthState.generate()
        val url = UtosOAuthClient.authorizationURL(pkce, state)
            ?: throw UtosOAuthError.BadCallback("couldn't build the sign-in URL")
        val callback = browser.present(url, UtosAuthConfig.callbackScheme)
        // Check for an error parameter first so its message is reported instead of a missing code.
        UtosOAuthClient.parseCallbackError(callback)?.let { throw UtosOAuthError.BadCallback(it) }
        val (code, gotState) = UtosOAuthClient.parseCallback(callback)
            ?: throw UtosOAuthError.BadCallback("the redirect carried no authorization code")
        // Reject a redirect whose state differs from the one sent, before the code is exchanged.
        if (gotState != state) throw UtosOAuthError.StateMismatch
        val token = UtosOAuthClient.exchange(code, pkce.verifier, http)
        store.save(token)
        // Identity is best-effort; the app is signed in regardless.
        return runCatching { UtosOAuthClient.fetchIdentity(token.accessToken, http) }.getOrNull()
    }

    /** The access token, refreshed first if it has expired and a refresh token exists. null if signed out / refresh failed. */
    suspend fun currentAccessToken(): String? {
        val token = store.load() ?: return null
        if (!token.isExpired()) return token.accessToken
        // Without a refresh token, an expired access token is still returned as is.
        val refresh = token.refreshToken ?: return token.accessToken
        return try {
            val renewed = UtosOAuthClient.refresh(refresh, http)
            store.save(renewed)
            renewed.accessToken
        } catch (e: Exception) {
            // A failed refresh leaves the stored token in place; only signOut clears it.
            null
        }
    }

    /** The signed-in identity, or null if signed out or it couldn't be fetched. */
    suspend fun restore(): UtosIdentity? {
        val accessToken = currentAccessToken() ?: return null
        return runCatching { UtosOAuthClient.fetchIdentity(accessToken, http) }.getOrNull()
    }

    /** The account info, or null if signed out or it couldn't be fetched. */
    suspend fun fetchAccount(): AccountInfo? {
        val accessToken = currentAccessToken() ?: return null
        return runCatching { ZaldavioAccountAPI.fetchAccount(accessToken, http) }.getOrNull()
    }

    /**
     * Any signIn failure is swallowed, and success also requires a token to be stored afterwards.
     */
    suspend fun ensureSignedInForSync(): Boolean =
        if (isSignedIn) true else runCatching { signIn() }.isSuccess && isSignedIn

    fun signOut() { store.clear() }
}
