/*
 * Computes replay values for a recorded ride as functions of seconds since ride start. duration
 * gives the replay span, position interpolates a location on the timestamped track, and sample
 * interpolates the measured values. Both interpolators clamp the requested time into their data
 * range and share fraction and lerp for linear blending. Track points are sorted by time here,
 * while samples are used in list order.
 */
package app.zaldavio.core

import java.time.Instant
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * Geometrie fuer die Wiedergabe einer Fahrt - reine Funktionen ohne Zustand und ohne
 * Android-Abhaengigkeit. Zeiten sind Sekunden seit Fahrtstart.
 */
object RideReplay {
    /**
     * Millisecond difference divided by 1000, so 1500 ms after start gives 1.5; times before start
     * come out negative.
     */
    private fun elapsedOf(t: Instant, start: Instant): Double =
        (t.toEpochMilli() - start.toEpochMilli()) / 1000.0

    /** Spanne der Wiedergabe: spaetester Zeitpunkt aus Track und Messreihe, mindestens 0. */
    fun duration(track: List<TrackPoint>, samples: List<RideSample>, start: Instant): Double {
        // Track points without a timestamp are skipped; an untimed or empty track contributes 0.0.
        val fromTrack = track.mapNotNull { p -> p.time?.let { elapsedOf(it, start) } }.maxOrNull() ?: 0.0
        // Only the last sample's t is read, as the latest one; the outer maxOf keeps the result
        // from going below zero.
        return maxOf(0.0, maxOf(fromTrack, samples.lastOrNull()?.t ?: 0.0))
    }

    /** Position auf dem Track zur Zeit [elapsed]; null bei weniger als zwei Punkten mit Zeitstempel. */
    fun position(track: List<TrackPoint>, elapsed: Double, start: Instant): TrackPoint? {
        val timed = track.mapNotNull { p -> p.time?.let { elapsedOf(it, start) to p } }
            .sortedBy { it.first }
        val first = timed.firstOrNull() ?: return null
        val last = timed.last()
        // A single timed point gives no segment to interpolate, so it also yields null.
        if (timed.size < 2) return null
        // Times outside the track are pinned to its first or last timestamp.
        val clamped = elapsed.coerceIn(first.first, last.first)
        for (i in 1 until timed.size) {
            // Picks the first segment whose end reaches the clamped time; times 0, 10, 20 with
            // elapsed 12 select the segment 10 to 20 at fraction 0.2.
            if (timed[i].first >= clamped) {
                val (ta, a) = timed[i - 1]
                val (tb, b) = timed[i]
                val f = fraction(clamped, ta, tb)
                val aEle = a.ele
                val bEle = b.ele
                // Elevation is blended only when both ends carry one.
                val ele = if (aEle != null && bEle != null) lerp(aEle, bEle, f) else null
                return TrackPoint(
                    lerp(a.lat, b.lat, f),
                    lerp(a.lon, b.lon, f),
                    ele,
                    start.plusMillis((clamped * 1000).roundToLong()),
                )
            }
        }
        return last.second
    }

    /** Zwischen den benachbarten Proben interpolierte Messwerte zur Zeit [elapsed]; null ohne Proben. */
    fun sample(samples: List<RideSample>, elapsed: Double): RideSample? {
        val first = samples.firstOrNull() ?: return null
        val last = samples.last()
        if (samples.size == 1) return first
        // Samples must be ordered by t; if the first t exceeds the last, coerceIn throws.
        val clamped = elapsed.coerceIn(first.t, last.t)
        for (i in 1 until samples.size) {
            if (samples[i].t >= clamped) {
                val a = samples[i - 1]
                val b = samples[i]
                val f = fraction(clamped, a.t, b.t)
                return RideSample(
                    t = clamped,
                    distanceM = lerp(a.distanceM, b.distanceM, f),
                    speedKmh = lerp(a.speedKmh, b.speedKmh, f),
                    pwm = lerpOpt(a.pwm, b.pwm, f),
                    battery = lerp(a.battery.toDouble(), b.battery.toDouble(), f).roundToInt(),
                    voltage = lerp(a.voltage, b.voltage, f),
                    current = lerpOpt(a.current, b.current, f),
                    powerW = lerpOpt(a.powerW, b.powerW, f),
                    tempC = lerpOpt(a.tempC, b.tempC, f),
                    pitchDeg = lerp(a.pitchDeg, b.pitchDeg, f),
                    hrBpm = lerpOptInt(a.hrBpm, b.hrBpm, f),
                )
            }
        }
        return last
    }

    fun lerpOpt(a: Double?, b: Double?, f: Double): Double? =
        if (a != null && b != null) lerp(a, b, f) else null

    fun lerpOptInt(a: Int?, b: Int?, f: Double): Int? =
        if (a != null && b != null) lerp(a.toDouble(), b.toDouble(), f).roundToInt() else null

    /**
     * Equal or reversed bounds return 0.0, so duplicate timestamps fall back to the earlier point
     * instead of dividing by zero; x=5 between 4 and 8 gives 0.25.
     */
    fun fraction(x: Double, a: Double, b: Double): Double = if (b > a) (x - a) / (b - a) else 0.0

    /**
     * f=0 gives a and f=1 gives b; values outside 0..1 extrapolate.
     */
    fun lerp(a: Double, b: Double, f: Double): Double = a + (b - a) * f
}
