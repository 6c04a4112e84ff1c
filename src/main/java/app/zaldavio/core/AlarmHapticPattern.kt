package app.zaldavio.core

/**
 * A vibration pattern for an alarm.
 */
data class AlarmHapticPattern(
    /** Number of pulses. */
    val pulses: Int,
    val spacingMs: Long,
    /** A heavier buzz per pulse. */
    val strong: Boolean,
    /** Whether the pattern repeats. */
    val repeats: Boolean,
)
