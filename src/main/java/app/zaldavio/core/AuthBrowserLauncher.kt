package app.zaldavio.core

import app.zaldavio.phone.auth.AuthCancelledException

/** Presents the authorization page and returns the callback URL. */
interface AuthBrowserLauncher {
    /**
     * A cancelled sign-in throws AuthCancelledException and never returns an empty URL.
     */
    @Throws(AuthCancelledException::class)
    suspend fun present(authorizationURL: String, callbackScheme: String): String
}
