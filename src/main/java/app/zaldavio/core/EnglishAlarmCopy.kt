/*
 * Turns a ride alarm kind, severity and integer reading into English notification text. Severity
 * changes the title for PWM, temperature and low battery, but never for overspeed.
 */
package app.zaldavio.core

/**
 * English alarm notification copy.
 */
object EnglishAlarmCopy : AlarmCopy {
    override fun title(kind: RideAlarmKind, severity: AlarmSeverity): String {
        // Only CRITICAL selects the stronger wording; every other severity gets the milder title.
        val critical = severity == AlarmSeverity.CRITICAL
        return when (kind) {
            RideAlarmKind.OVERSPEED -> "Overspeed"
            RideAlarmKind.PWM -> if (critical) "PWM cutout" else "High motor load"
            RideAlarmKind.TEMPERATURE -> if (critical) "Overheating" else "Running hot"
            RideAlarmKind.LOW_BATTERY -> if (critical) "Battery critical" else "Low battery"
        }
    }

    /**
     * Severity is not read here, and the value goes in unformatted; for example, OVERSPEED with 42
     * gives "42 km/h — slow down."
     */
    override fun body(kind: RideAlarmKind, severity: AlarmSeverity, value: Int): String =
        when (kind) {
            RideAlarmKind.OVERSPEED -> "$value km/h — slow down."
            RideAlarmKind.PWM -> "Ease off now — motor at $value%."
            RideAlarmKind.TEMPERATURE -> "$value°C."
            RideAlarmKind.LOW_BATTERY -> "$value% remaining."
        }
}
