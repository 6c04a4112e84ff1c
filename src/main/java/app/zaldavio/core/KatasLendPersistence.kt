package app.zaldavio.core

/**
 * Persistence for the last accepted lending grant.
 */
interface KatasLendPersistence {
    /** The persisted grant JSON, if any. */
    fun load(): String?

    /** Persist ``json`` as the accepted grant. */
    fun save(json: String?)
}
