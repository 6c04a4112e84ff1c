package app.zaldavio.core

/** A logged-in utos user — the account's login/avatar. */
data class UtosIdentity(
    val login: String,
    val avatarURL: String?,
)
