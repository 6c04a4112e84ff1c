/*
 * Contract to load, save or clear one issue draft; load may return null.
 */
package app.zaldavio.core

interface RiderIssueDraftStore {
    fun load(): RiderIssueDraft?
    fun save(draft: RiderIssueDraft)
    fun clear()
}
