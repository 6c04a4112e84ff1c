package app.zaldavio.core

/**
 * The words an alarm speaks, looked up by the alarm kind and the tier that fired.
 */
interface AlarmCopy {
    /**
     * Severity is a key too, so each tier can have its own title.
     */
    fun title(kind: RideAlarmKind, severity: AlarmSeverity): String

    /** [value] is the alarm's number as a whole number. */
    fun body(kind: RideAlarmKind, severity: AlarmSeverity, value: Int): String
}
