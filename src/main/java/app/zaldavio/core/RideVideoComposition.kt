package app.zaldavio.core

/** The rig's reported battery percent, or null when it didn't report one. */
val RideSample.reportedBattery: Int? get() = battery.takeIf { it > 0 }

/** The PWM safety zone for the given warn and critical thresholds. */
fun pwmSafetyZone(pwm: Double, warnPct: Double, critPct: Double): SafetyZone = when {
    // Critical is tested first, so a value at or above both thresholds is CRITICAL.
    pwm >= critPct -> SafetyZone.CRITICAL
    pwm >= warnPct -> SafetyZone.CAUTION
    else -> SafetyZone.NORMAL
}

/**
 * Uses the thresholds' own warn and critical percentages.
 */
fun pwmSafetyZone(pwm: Double, thresholds: RideAlarmThresholds): SafetyZone =
    pwmSafetyZone(pwm, thresholds.pwmWarnPct, thresholds.pwmCritPct)

/** Battery zone: below 15 is critical, below 35 is caution. */
fun batterySafetyZone(pct: Int): SafetyZone = when {
    // Boundaries are exclusive. 15 is CAUTION and 35 is NORMAL.
    pct < 15 -> SafetyZone.CRITICAL
    pct < 35 -> SafetyZone.CAUTION
    else -> SafetyZone.NORMAL
}
