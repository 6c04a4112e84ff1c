/*
 * Tracks which tutorial ids are marked seen, clearing a given batch.
 */
package app.zaldavio.core

interface TutorialSeenStore {
    fun hasSeen(id: String): Boolean
    fun markSeen(id: String)
    fun clearAll(ids: List<String>)
}
