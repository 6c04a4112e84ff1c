package app.zaldavio.phone.settings

/** Why an auth attempt failed. */
enum class AuthFailure {
    /**
     * The only constant, so every AuthState.Failed carries it.
     */
    UNKNOWN,
}
