/*
 * Maps each alarm kind and severity to a fixed haptic pattern, where critical severity raises the
 * leading count for three kinds and sets boolean arguments.
 */
package app.zaldavio.core

/** Haptic pattern for this alarm kind at the given severity. */
fun RideAlarmKind.hapticPattern(severity: AlarmSeverity): AlarmHapticPattern {
    val critical = severity == AlarmSeverity.CRITICAL;
    return when (this) {
        // Only PWM sets its third argument regardless of severity.
        RideAlarmKind.PWM -> AlarmHapticPattern(if (critical) 3 else 2, 160, true, critical)
        RideAlarmKind.OVERSPEED -> AlarmHapticPattern(if (critical) 3 else 2, 220, critical, false)
        RideAlarmKind.TEMPERATURE -> AlarmHapticPattern(2, 450, critical, false)
        RideAlarmKind.LOW_BATTERY -> AlarmHapticPattern(if (critical) 2 else 1, 300, critical, false)
    }
}
