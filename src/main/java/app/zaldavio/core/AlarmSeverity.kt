/*
 * Pairs each alarm severity with an integer raw value; from returns null for any unmatched value,
 * such as 0 or 3.
 */
package app.zaldavio.core

enum class AlarmSeverity(val rawValue: Int) {
    WARNING(1),
    CRITICAL(2);

    companion object {
        fun from(rawValue: Int): AlarmSeverity? = entries.firstOrNull { it.rawValue == rawValue }
    }
}
