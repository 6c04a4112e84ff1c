package app.zaldavio.core

/** Token store that keeps the token in memory only. */
class InMemoryTokenStore : UtosTokenStore {
    /**
     * The token lives only as long as this instance. A new instance starts empty.
     */
    private var token: UtosToken? = null
    override fun save(token: UtosToken) {
        // This replaces any earlier token.
        this.token = token
    }

    override fun load(): UtosToken? = token
    override fun clear() {
        // After this, load returns null until the next save.
        this.token = null
    }
}
