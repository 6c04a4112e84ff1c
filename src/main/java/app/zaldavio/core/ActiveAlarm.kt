package app.zaldavio.core

/**
 * One alarm currently lit. [value] is the number the condition is made of.
 */
data class ActiveAlarm(
    val kind: RideAlarmKind,
    val severity: AlarmSeverity,
    val value: Double,
)
