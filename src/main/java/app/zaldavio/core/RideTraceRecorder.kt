package app.zaldavio.core

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToLong

/**
 * Accumulates ride samples from live telemetry. Not thread-safe.
 *
 * Call [ingest] with the telemetry, the sample time in seconds, and the
 * sanitised speed in km/h. [minInterval] decimates to at most one kept
 * sample per that many seconds.
 */
class RideTraceRecorder {
    /**
     * Distance and timing state below persists across calls, and nothing here resets it.
     */
    private val _samples = mutableListOf<RideSample>()
    /** Minimum seconds between kept samples. */
    var minInterval: Double = 1.0
    /** Gaps longer than this add no distance. */
    var maxGapSeconds: Double = 30.0
    /** Cap on kept samples; further samples are dropped. */
    var maxSamples: Int = 5000

    private var start: Double? = null
    private var lastSampleAt: Double? = null
    private var lastSpeed: Double? = null
    private var lastKeptAt: Double? = null
    private var distanceM: Double = 0.0

    /** The samples kept so far. */
    val samples: List<RideSample> get() = _samples
    val isEmpty: Boolean get() = _samples.isEmpty()

    /** Feed one live telemetry sample. Readings with a null speed are ignored. */
    fun ingest(t: RigTelemetry, now: Double, sanitisedSpeedKmh: Double?, hrBpm: Int? = null) {
        if (start == null) { start = now }
        val speed = sanitisedSpeedKmh

        // Add to the integrated distance before the decimation below drops samples.
        if (speed != null) {
            val s0 = start
            val last = lastSampleAt
            // Distance is added only for forward steps no longer than maxGapSeconds; a first
            // reading, a repeated or earlier timestamp, or a longer gap adds nothing.
            if (last != null && now - last > 0 && now - last <= maxGapSeconds) {
                // Trapezoid over the step. 18 and 36 km/h average 27 km/h, which is 7.5 m/s, so a
                // 2 s step adds 15 m.
                val mid = (max(0.0, lastSpeed ?: speed) + speed) / 2
                distanceM += mid * 1000.0 / 3600.0 * (now - last)
            }
            lastSampleAt = now
            lastSpeed = speed

            // Decimation comes after the distance update, so skipped readings still add distance.
            lastKeptAt?.let { if (now - it < minInterval) { return@ingest } }
            if (s0 == null) { return@ingest }
            // At the cap the sample is dropped, but distance keeps accumulating.
            if (_samples.size >= maxSamples) { return@ingest }
            lastKeptAt = now
            // abs() makes negative current yield positive power. -10 A at 84 V gives 840 W.
            val p = if (t.current != null) abs(t.current) * t.voltage else null
            _samples += RideSample(
                round1(now - s0),
                distanceM.roundToLong().toDouble(),
                round1(speed),
                t.pwm, t.battery, t.voltage, t.current,
                p?.roundToLong()?.toDouble(),
                t.temperature, round1(t.pitchDegrees),
                hrBpm,
                if (t.pwm != null) t.pwmEstimated else null,
            )
        }
    }

    private fun round1(v: Double): Double = (v * 10).roundToLong() / 10.0
}
