package app.zaldavio.core

/** How an alarm can reach the rider, as decided by [AlarmReachability.of]. */
enum class AlarmReach {
    /** A working phone vibrator and an audible alarm volume. */
    FULL,
    /** No working phone vibrator, but the alarm volume is audible. */
    AUDIBLE_ONLY,
    /** A working phone vibrator, but the alarm volume is not audible. */
    TACTILE_ONLY,
    /** Nothing observable: no working vibrator, no audible alarm volume and no wrist buzz. */
    SILENT,
    /** Neither phone leg works, but the wrist is reported able to buzz. */
    WRIST_ONLY,
}
