package app.zaldavio.core

/** utos OAuth failures. */
sealed class UtosOAuthError(message: String) : Exception(message) {
    /** No OAuth client configured — sign-in can't start. */
    object NotConfigured : UtosOAuthError("utos login isn't configured yet.")

    /** Missing/incomplete callback. */
    data class BadCallback(val reason: String) :
        UtosOAuthError("Sign-in didn't complete: $reason")

    /** The callback's `state` didn't match. */
    object StateMismatch : UtosOAuthError("Sign-in verification failed (state mismatch).")

    /**
     * The reason ends the message: "timeout" gives "Couldn't complete sign-in: timeout".
     */
    data class TokenExchange(val reason: String) :
        UtosOAuthError("Couldn't complete sign-in: $reason")

    /**
     * As a data class, instances with equal reasons compare equal.
     */
    data class Network(val reason: String) :
        UtosOAuthError("Network error during sign-in: $reason")
}
