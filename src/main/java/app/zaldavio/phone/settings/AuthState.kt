package app.zaldavio.phone.settings

/** Where the sign-in flow currently stands. */
sealed interface AuthState {
    object SignedOut : AuthState
    object SigningIn : AuthState
    /**
     * Being signed in does not guarantee a known login; it may be null.
     */
    data class SignedIn(val login: String?) : AuthState
    data class Failed(val reason: AuthFailure) : AuthState
}
