package app.zaldavio.core

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * Watch-side ride *summary* accumulator.
 *
 * Feed it the live [RigTelemetry] stream via [ingest]; [pause]/[resume] when
 * the ride itself is paused/resumed — the clock *freezes* across the gap
 * (manual pause ≠ idle, which is gap-*skipping*, handled below). [finish] when
 * the ride ends to build the [Ride].
 *
 * Invariants:
 * 1. Idle is SKIPPED, not hidden: a gap longer than [maxGapSeconds] contributes
 *    no distance/moving time.
 * 2. Bounded by measured time, not by a wall-clock timeout: the ride closes at
 *    its last sample (or the explicit end passed to [finish]).
 * 3. Manual pause freezes the clock entirely; resume re-baselines so the pause
 *    gap never counts as distance/idle.
 *
 * Alerts ([pwmAlertPct], [overspeedKmh], [lowBatteryPct]) come from
 * [RideAlarmThresholds]; each fires once per crossing and re-arms only after
 * the signal has recovered past its re-arm margin.
 */
class RideSummaryBuilder(
    private val start: Instant,
    private val tz: String = ZoneId.systemDefault().id,
    private val device: Ride.Device?,
    private val app: Ride.AppInfo,
    // Alert thresholds for this ride.
    private val thresholds: RideAlarmThresholds,
) {
    /**
     * Holds each alert kind once, in first-fire order; alertCount counts every firing, so it can
     * exceed the list size.
     */
    private val alertKinds = mutableListOf<String>()
    /** This sink's own PWM alert threshold (percent) — drives BOTH the arm
     *  condition (>= this, [pwmRearmPct] to re-arm) and the `alerts.thresholds`
     *  echoed on the built ride, so they can never disagree. */
    val pwmAlertPct: Double get() = thresholds.pwmCritPct
    /** This sink's own overspeed threshold — drives the arm condition and the
     *  `alerts.thresholds` echo; re-arms below [overspeedKmh] - 4. */
    val overspeedKmh: Double get() = thresholds.overspeedKmh
    /** This sink's own low-battery threshold — fires at or below this; re-arms
     *  above [lowBatteryPct] + 5. */
    val lowBatteryPct: Int get() = thresholds.lowBatteryWarnPct
    /**
     * Hysteresis band: with a PWM threshold of 80, overlean re-arms only once PWM drops below 70.
     */
    val pwmRearmPct: Double get() = pwmAlertPct - PWM_REARM_WIDTH
    val overspeedRearmKmh: Double get() = overspeedKmh - SPEED_REARM_WIDTH
    val lowBatteryRearmPct: Int get() = lowBatteryPct + BATTERY_REARM_WIDTH

    /** Sample-to-sample gap cap, in seconds; longer gaps are skipped. */
    var maxGapSeconds = 30.0

    /** Below this speed the rider is standing, not rolling. */
    var movingFloorKmh = 0.5

    /**
     * Epoch seconds as a Double, keeping millisecond precision.
     */
    private val startSec = start.toEpochMilli() / 1000.0
    private var endSec = startSec

    private var wallSeconds = 0.0 // includes zero-speed samples; excludes over-cap gaps
    private var movingSeconds = 0.0 // time at/above the moving floor
    private var distanceMeters = 0.0

    // Moving-only trapezoidal integral of speed over time — the speed-time
    // twin of leanTimeIntegralDeg below. The average stays 0.0 when the
    // moving gate never opened at all.
    private var speedTimeIntegralKmh = 0.0
    private var maxSpeedKmh = 0.0

    private var pausedSeconds = 0.0 // accumulated ride-pause time
    private var pauseStartedAtSec: Double? = null

    // Lean time-integral over moving time, from |pitchDegrees|.
    private var leanTimeIntegralDeg = 0.0
    private var maxLeanDeg = 0.0
    private var sawLean = false

    private var alertCount = 0
    private var batteryStart: Int? = null
    private var batteryEnd: Int? = null

    // Per-signal edge detectors: re-arm is keyed to the signal's OWN recovery,
    // not ride pause.
    private var pwmArmed = true
    private var overspeedArmed = true
    private var batteryArmed = true

    private var lastSampleAt: Double? = null
    private var lastSpeedKmh: Double? = null

    // Speed glitch filter: rejected samples are replaced by the last accepted speed.
    private val speedSanitizer = SpeedSanitizer()
    private var lastPlausibleSpeedKmh = 0.0 // last accepted rider speed

    /** [gpsGroundKmh]: optional GPS ground speed companion for plausibility checks.
     *  Returns the speed used for this sample, or null while paused. */
    fun ingest(t: RigTelemetry, now: Instant, gpsGroundKmh: Double? = null): Double? {
        // Paused samples are dropped whole, so they touch neither battery, alerts nor max speed.
        if (pauseStartedAtSec != null) return null // manual pause: clock frozen

        val nowSec = now.toEpochMilli() / 1000.0
        // Negative speeds are clamped to zero before filtering.
        val rawSpeedKmh = max(0.0, t.speedKmh)
        // A rejected reading reuses the last accepted speed, which is 0.0 until the first
        // acceptance.
        val plausibleSpeedKmh = if (speedSanitizer.accept(rawSpeedKmh, nowSec, gpsGroundKmh)) {
            lastPlausibleSpeedKmh = rawSpeedKmh
            rawSpeedKmh
        } else {
            lastPlausibleSpeedKmh
        }
        // Start battery is taken from the first unpaused sample; end is overwritten by every one.
        if (batteryStart == null) batteryStart = t.battery
        batteryEnd = t.battery
        // Alerts run before the gap check, so they still fire on the first sample after an
        // over-cap gap or a resume.
        evaluateAlerts(t, plausibleSpeedKmh)
        val speedKmh = plausibleSpeedKmh
        maxSpeedKmh = max(maxSpeedKmh, speedKmh)

        // The first sample after start or resume only sets the baseline and adds no time or
        // distance.
        lastSampleAt?.let { prev ->
            val dtSeconds = nowSec - prev
            // Zero or negative dt (duplicate or out-of-order timestamps) and over-cap gaps add
            // nothing, yet this sample still becomes the new baseline.
            if (dtSeconds > 0 && dtSeconds <= maxGapSeconds) {
                wallSeconds += dtSeconds
                val prevSpeedKmh = max(0.0, lastSpeedKmh ?: speedKmh)
                val midspeedKmh = (speedKmh + prevSpeedKmh) / 2
                // An interval counts as moving if either end reaches the floor, so a 0→10 km/h
                // step adds its full dt at a 5 km/h midpoint.
                if (max(speedKmh, prevSpeedKmh) >= movingFloorKmh) {
                    movingSeconds += dtSeconds
                    // km/h to m/s: 36 km/h over 2 s gives 10 m/s × 2 = 20 m.
                    distanceMeters += midspeedKmh * 1000.0 / 3600.0 * dtSeconds
                    speedTimeIntegralKmh += midspeedKmh * dtSeconds
                    // Only sawLean is gated on a nonzero pitch; maxLeanDeg and
                    // the integral take every moving sample.
                    val leanAbsDeg = abs(t.pitchDegrees)
                    if (leanAbsDeg > 0.0) {
                        sawLean = true
                    }
                    maxLeanDeg = max(maxLeanDeg, leanAbsDeg)
                    leanTimeIntegralDeg += leanAbsDeg * dtSeconds
                }
            }
        }
        lastSampleAt = nowSec
        lastSpeedKmh = speedKmh
        // maxOf keeps an out-of-order sample from pulling the end time back.
        endSec = maxOf(endSec, nowSec)
        return plausibleSpeedKmh
    }

    /** Freeze the clock. Idempotent. */
    fun pause(now: Instant) {
        // A repeated pause keeps the first start, so the frozen span is not shortened.
        if (pauseStartedAtSec != null) return
        pauseStartedAtSec = now.toEpochMilli() / 1000.0
    }

    /** Resume the clock; re-baselines dt so the pause gap contributes nothing. */
    fun resume(now: Instant) {
        // Resume without a matching pause is a no-op.
        val pauseStart = pauseStartedAtSec ?: return
        val nowSec = now.toEpochMilli() / 1000.0
        pausedSeconds += max(0.0, nowSec - pauseStart)
        pauseStartedAtSec = null
        // Clearing the baseline makes the first post-pause sample start a fresh interval.
        lastSampleAt = null
        lastSpeedKmh = null
        speedSanitizer.reset() // fresh governor after the gap
    }

    /** Close the ride at the measured end ([endOverride], else the last sample). */
    fun finish(endOverride: Instant? = null): Ride {
        // An explicit end wins even if it falls before the last sample; the result is then clamped
        // to zero.
        val endEffectiveSec = endOverride?.let { it.toEpochMilli() / 1000.0 } ?: endSec
        // A pause still open at finish counts up to the effective end.
        val openPause = pauseStartedAtSec?.let { max(0.0, endEffectiveSec - it) } ?: 0.0
        val totalPausedSeconds = pausedSeconds + openPause
        // Elapsed time minus pauses: start 0, end 600, 120 paused gives 480. Over-cap idle gaps
        // stay in this total but not in moving time.
        val wallDuration = max(0.0, endEffectiveSec - startSec - totalPausedSeconds)
        // Moving time never exceeds the wall duration.
        val movingDurationSeconds = min(movingSeconds, wallDuration)
        // The integral is in km/h·s, so dividing by seconds yields km/h.
        val avgSpeedKmh =
            if (movingDurationSeconds > 0) speedTimeIntegralKmh / movingDurationSeconds else 0.0
        // Lean average also needs at least one sample carrying a nonzero pitch.
        val leanAvgDeg =
            if (movingDurationSeconds > 0 && sawLean) leanTimeIntegralDeg / movingDurationSeconds else 0.0
        // Null when no sample arrived; a missing end falls back to the start value.
        val battery =
            batteryStart?.let { startPct -> Ride.Battery(startPct, batteryEnd ?: startPct) }
        return Ride(
            id = rideId(start),
            start = startSec.roundToLong(),
            end = endEffectiveSec.roundToLong(),
            tz = tz,
            durationS = wallDuration.roundToInt(),
            movingS = movingDurationSeconds.roundToInt(),
            distanceM = distanceMeters.roundToInt(),
            speed = Ride.Speed(maxKmh = round1(maxSpeedKmh), avgKmh = round1(avgSpeedKmh)),
            lean = if (sawLean) Ride.Lean(maxDeg = round1(maxLeanDeg), avgDeg = round1(leanAvgDeg)) else null,
            battery = battery,
            alerts = Ride.Alerts(
                count = alertCount,
                kinds = alertKinds.toList(),
                thresholds = Ride.AlertThresholds(
                    overleanPct = pwmAlertPct,
                    overspeedKmh = overspeedKmh,
                    lowBatteryPct = lowBatteryPct,
                ),
            ),
            device = device,
            app = app,
        )
    }

    private fun evaluateAlerts(t: RigTelemetry, speedKmh: Double) {
        // A sample without PWM leaves the overlean arm state unchanged.
        t.pwm?.let { pwm ->
            when {
                pwm >= pwmAlertPct -> {
                    if (pwmArmed) {
                        pwmArmed = false
                        fire("overlean")
                    }
                }
                // Between the re-arm level and the threshold the armed state holds, so hovering
                // near the limit fires once.
                pwm < pwmRearmPct -> pwmArmed = true
            }
        }
        when {
            speedKmh >= overspeedKmh -> {
                if (overspeedArmed) {
                    overspeedArmed = false
                    fire("overspeed")
                }
            }
            speedKmh < overspeedRearmKmh -> overspeedArmed = true
        }
        // Alerts read reportedBattery, while the summary battery comes from battery.
        t.reportedBattery?.let { pct ->
            when {
                pct <= lowBatteryPct -> {
                    if (batteryArmed) {
                        batteryArmed = false
                        fire("low_battery")
                    }
                }
                // Re-arm needs strictly above threshold + 5: with 20, it re-arms at 26, not 25.
                pct > lowBatteryRearmPct -> batteryArmed = true
            }
        }
    }

    private fun fire(kind: String) {
        alertCount += 1
        if (kind !in alertKinds) alertKinds += kind
    }

    /**
     * One decimal place: 12.34 becomes 12.3.
     */
    private fun round1(v: Double) = (v * 10).roundToLong() / 10.0

    /**
     * At least 10 m travelled or 5 s moving.
     */
    fun getHasMeaningfulContent() = distanceMeters >= 10.0 || movingSeconds >= 5.0

    companion object {
        /** PWM percent below the alert threshold at which overlean re-arms. */
        const val PWM_REARM_WIDTH = 10.0

        /** km/h below the overspeed threshold at which overspeed re-arms. */
        const val SPEED_REARM_WIDTH = 4.0

        /** Percent above the low-battery threshold at which low battery re-arms. */
        const val BATTERY_REARM_WIDTH = 5

        /** Ride id stamped from the start time in UTC. */
        fun rideId(start: Instant): String {
            // UTC keeps the id independent of the ride's timezone; second resolution means rides
            // starting in the same second share an id.
            val d = LocalDateTime.ofInstant(start, ZoneOffset.UTC)
            return "ride-%04d%02d%02d-%02d%02d%02d".format(
                d.year, d.monthValue, d.dayOfMonth, d.hour, d.minute, d.second,
            )
        }
    }
}
