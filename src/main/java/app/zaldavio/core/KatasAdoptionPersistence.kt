package app.zaldavio.core

/**
 * Persistence boundary for [KatasAdoptionStore]. The store hands over JSON
 * strings; how those strings are stored is up to the implementation.
 */
interface KatasAdoptionPersistence {
    /** The stored adoption-list JSON, or `null` when nothing has been saved. */
    fun load(): String?
    fun save(json: String?)
}
