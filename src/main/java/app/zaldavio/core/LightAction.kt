package app.zaldavio.core

/** Drei-Zustand für ein Automatik-Licht. */

enum class LightAction {
    KEEP, ON, OFF;

    /** Der boolesche Zielwert, oder null bei [KEEP] (= unverändert lassen). */
    val desired: Boolean?
        get() = when (this) {
            // KEEP yields null, so nothing is sent for that light.
            KEEP -> null
            ON -> true
            OFF -> false
        }
}
