package app.zaldavio.core

/**
 * Evaluates data alarms from the live telemetry stream. One evaluation of a fresh sample returns the
 * alarms that should fire *now*, with latching/re-arm so a sustained breach doesn't fire on every sample.
 * Stateful only in its `armed` flags, the PWM re-alert clock and the fire sequence number.
 *
 *   - PWM ≥ critical (re-alerting while it stays critical) or ≥ warn → PWM alarm
 *   - speed ≥ overspeed (hysteresis re-arm)                          → overspeed alarm
 *   - temperature ≥ warn/critical                                    → temperature alarm
 *   - battery ≤ low                                                  → low battery alarm
 *   - a dropped link / stale data → NO alarms, and every latch re-arms
 */
class WristAlarmEngine(var thresholds: RideAlarmThresholds = RideAlarmThresholds()) {

    /**
     * Shared by every alarm kind and never reset, not even by resetArming, so each fire gets a
     * distinct, increasing number.
     */
    private var seq = 0

    // Latches: a breach fires once until the value re-arms past the hysteresis band.
    private var pwmArmed = true
    private var pwmWarnArmed = true
    private var overspeedArmed = true
    private var tempArmed = true
    private var tempWarnArmed = true
    private var batteryArmed = true

    // PWM critical re-alert: while PWM stays critical, fire again at most every PWM_REALERT_MS
    // instead of waiting for it to drop below the warn band. nowMs is provided by the caller.
    private var lastPwmAlertAtMs: Long? = null

    /** Re-arms every alarm so the next breach fires fresh. */
    fun resetArming() {
        pwmArmed = true
        pwmWarnArmed = true
        overspeedArmed = true
        tempArmed = true
        tempWarnArmed = true
        batteryArmed = true
        lastPwmAlertAtMs = null
    }

    /**
     * Evaluate one telemetry sample. Returns the alarms to fire now (usually empty). [isConnected] = the link
     * is up; [isStale] = the sample is too old to trust — either disables all alarming and re-arms.
     */
    fun evaluate(
        telemetry: RigTelemetry?,
        isConnected: Boolean,
        isStale: Boolean,
        nowMs: Long,
    ): List<AlarmFire> {
        // A null sample counts like a dropped link. Re-arming here means the first breach after
        // reconnect fires at once.
        if (!isConnected || isStale || telemetry == null) {
            resetArming()
            return emptyList()
        }
        val out = ArrayList<AlarmFire>(2)

        // PWM — two tiers: warning above the warn bar, critical above the critical bar.
        telemetry.pwm?.let { pwm ->
            when {
                // Critical is tested first, so a critical sample fires only the critical alarm,
                // never the warning as well.
                pwm >= thresholds.pwmCritPct -> {
                    // Re-alert throttle: staying critical fires again once PWM_REALERT_MS have passed.
                    val sinceLast = lastPwmAlertAtMs?.let { nowMs - it }
                    // Example: last alert at 10_000, now 12_999 gives 2_999, so no fire. At 13_000
                    // it fires. With no earlier alert it always qualifies.
                    val realert = sinceLast == null || sinceLast >= PWM_REALERT_MS
                    if (pwmArmed || realert) {
                        fire(out, RideAlarmKind.PWM, AlarmSeverity.CRITICAL)
                        // Warn is disarmed too, so falling from critical into the warn band does
                        // not fire a warning.
                        pwmArmed = false; pwmWarnArmed = false; lastPwmAlertAtMs = nowMs
                    }
                }
                pwm >= thresholds.pwmWarnPct -> {
                    if (pwmWarnArmed) { fire(out, RideAlarmKind.PWM, AlarmSeverity.WARNING); pwmWarnArmed = false }
                }
                else -> {
                    // Example: warn 80 re-arms only below 75. Values from 75 up to 80 change
                    // nothing.
                    if (pwm < thresholds.pwmWarnPct - HYSTERESIS_PCT) {
                        pwmArmed = true; pwmWarnArmed = true; lastPwmAlertAtMs = null
                    }
                }
            }
        }

        // Overspeed — warning.
        val spd = telemetry.speedKmh
        // Example: overspeed 50 fires at 50 and re-arms only below 46.
        if (spd >= thresholds.overspeedKmh) {
            if (overspeedArmed) { fire(out, RideAlarmKind.OVERSPEED, AlarmSeverity.WARNING); overspeedArmed = false }
        } else if (spd < thresholds.overspeedKmh - HYSTERESIS_KMH) {
            overspeedArmed = true
        }

        // Temperature — warn, then critical.
        telemetry.temperature?.let { t ->
            when {
                t >= thresholds.tempCritC -> {
                    // Unlike PWM, a sustained critical temperature fires once, with no timed
                    // re-alert.
                    if (tempArmed) { fire(out, RideAlarmKind.TEMPERATURE, AlarmSeverity.CRITICAL); tempArmed = false; tempWarnArmed = false }
                }
                t >= thresholds.tempWarnC -> {
                    if (tempWarnArmed) { fire(out, RideAlarmKind.TEMPERATURE, AlarmSeverity.WARNING); tempWarnArmed = false }
                }
                else -> {
                    if (t < thresholds.tempWarnC - HYSTERESIS_C) { tempArmed = true; tempWarnArmed = true }
                }
            }
        }

        // Battery — warning when low (re-arms once charged back up).
        telemetry.reportedBattery?.let { b ->
            when {
                // At 15% or below it fires once. From 16 to 20 the latch holds, and it re-arms
                // only above 20.
                b <= LOW_BATTERY_PCT -> {
                    if (batteryArmed) { fire(out, RideAlarmKind.LOW_BATTERY, AlarmSeverity.WARNING); batteryArmed = false }
                }
                b > LOW_BATTERY_REARM_PCT -> batteryArmed = true
            }
        }
        return out
    }

    /**
     * Several kinds can fire on one sample. Each gets its own number.
     */
    private fun fire(out: MutableList<AlarmFire>, kind: RideAlarmKind, severity: AlarmSeverity) {
        seq += 1
        out.add(AlarmFire(seq, kind, severity))
    }

    companion object {
        const val HYSTERESIS_PCT = 5.0   // PWM re-arms only once it falls 5% below the warn bar — no chatter at the limit
        const val HYSTERESIS_KMH = 4.0
        const val HYSTERESIS_C = 5.0
        const val LOW_BATTERY_PCT = 15
        const val LOW_BATTERY_REARM_PCT = 20
        const val PWM_REALERT_MS = 3_000L
    }
}
