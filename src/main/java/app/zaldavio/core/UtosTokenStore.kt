package app.zaldavio.core

/** Where the Utós access + refresh tokens are persisted. */
interface UtosTokenStore {
    /**
     * A null result means signed out; isSignedIn and every token lookup depend on it.
     */
    fun load(): UtosToken?
    fun save(token: UtosToken)
    fun clear()
}
