/*
 * Maps each lighting mode to a stored string key and parses keys back into modes.
 */
package app.zaldavio.core

/** The two primary light modes. */
enum class LightingMode(val key: String) {
    REACTIVE("reactive"), STATIC("static");

    val iconKey: String get() = when (this) {
        REACTIVE -> "reactive"
        STATIC   -> "static"
    }

    companion object {
        /**
         * Null or unknown keys fall back to REACTIVE.
         */
        fun fromKey(key: String?): LightingMode = entries.firstOrNull { it.key == key } ?: REACTIVE
    }
}
