package app.zaldavio.core

import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A conservative GPS-fix gate for live GPX recording. A fix is recorded only
 * when it passes every check:
 *
 * - **Accuracy first** — reject fixes whose horizontal accuracy is invalid (<0)
 *   or worse than [maxAccuracyM].
 * - **Freshness** — reject fixes older than [maxFixAgeSeconds] relative to `now`.
 * - **Warm-up** — ignore fixes within [settleSeconds] of recording start.
 * - **Speed plausibility** — reject a fix that implies moving faster than the
 *   speed cap from the last KEPT fix (an outlier jump).
 */
class GpsPointGate(
    var maxAccuracyM: Double = 30.0,
    var settleSeconds: Double = 4.0,
    var maxSpeedMps: Double = 33.0, // ~120 km/h plausibility ceiling
    // Max age of a fix relative to the time passed to accept().
    var maxFixAgeSeconds: Double = 5.0,
    // With a known wheel speed, the speed cap becomes
    // wheelSpeed * wheelBoundMargin + wheelBoundSlackMps, never above maxSpeedMps.
    var wheelBoundMargin: Double = 1.5,
    var wheelBoundSlackMps: Double = 3.0,
) {
    private var lastKept: GpsSample? = null
    private var startedAt: Double? = null

    /** Resets the gate and starts the warm-up at [time]. */
    fun start(time: Double) {
        startedAt = time
        lastKept = null
    }

    // A jump is implausible when it implies more than the lower of the fixed
    // ceiling (maxSpeedMps) and the bound from the recent wheel speed.
    fun accept(s: GpsSample, now: Double, recentWheelSpeedMps: Double? = null): Boolean {
        // Calling accept() without start() begins the warm-up at the first call's now.
        if (startedAt == null) startedAt = now
        if (s.horizontalAccuracyM < 0 || s.horizontalAccuracyM > maxAccuracyM) return false // invalid / poor accuracy
        // Age vs the caller's clock — see [maxFixAgeSeconds].
        if (Math.abs(now - s.time) > maxFixAgeSeconds) return false
        // Non-null here: either start() or the line above set it.
        val t0 = startedAt!!
        // With start 100 and settle 4, a fix at 103.5 is rejected and one at 104 passes.
        if (s.time - t0 < settleSeconds) return false                  // warm-up
        val last = lastKept
        if (last != null) {
            val dt = s.time - last.time
            // A non-advancing fix (dt == 0) skips the speed check.
            if (dt > 0.0) {
                val d = haversineMeters(last.lat, last.lon, s.lat, s.lon)
                // Effective cap: the fixed ceiling, lowered to the wheel bound
                // when a wheel speed is known.
                var cap = maxSpeedMps
                if (recentWheelSpeedMps != null && recentWheelSpeedMps >= 0) {
                    // Example: wheel 10 m/s gives 10 × 1.5 + 3 = 18 m/s, lowering the 33 m/s
                    // ceiling. A negative wheel speed is ignored.
                    cap = minOf(cap, recentWheelSpeedMps * wheelBoundMargin + wheelBoundSlackMps)
                }
                // The distance is measured from the last kept fix, so dt spans any rejected fixes
                // in between.
                if (d / dt > cap) return false                         // implausible jump
            } else if (dt < 0.0) {
                // Reversed timestamp: a fix from before the last kept one.
                return false
            }
        }
        // Only accepted fixes move the reference, so a rejected outlier never becomes the base for
        // the next check.
        lastKept = s
        return true
    }

    companion object {
        // Haversine great-circle distance in metres.
        fun haversineMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            val R = 6_371_000.0
            val dLat = (lat2 - lat1) * Math.PI / 180.0 / 2.0
            val dLon = (lon2 - lon1) * Math.PI / 180.0 / 2.0
            val a = sin(dLat) * sin(dLat) +
                cos(lat1 * Math.PI / 180.0) * cos(lat2 * Math.PI / 180.0) *
                sin(dLon) * sin(dLon)
            // Clamping to 1 keeps rounding from pushing asin outside its domain for near-antipodal
            // points.
            return 2.0 * R * Math.asin(min(1.0, sqrt(a)))
        }
    }
}
