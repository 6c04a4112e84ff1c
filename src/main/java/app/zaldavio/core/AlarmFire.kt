package app.zaldavio.core

/**
 * One alarm transition, emitted once.
 */
data class AlarmFire(
    val seq: Int,
    val kind: RideAlarmKind,
    /** The tier that was crossed. */
    val severity: AlarmSeverity,
)
