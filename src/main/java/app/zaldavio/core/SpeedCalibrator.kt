package app.zaldavio.core

import kotlin.math.abs

/**
 * Collects paired (wheel, GPS ground) speed samples during a ride and produces a
 * session factor k.
 */
class SpeedCalibrator {

    /** Reject a velocity that would imply acceleration above this between pairs (km/h/s). */
    var maxAccelKmhPerSec = 4.0

    /** Maximum GPS horizontal accuracy (metres) accepted. */
    var maxAccuracyM = 10.0

    /** Minimum speed (km/h) for an ingested sample. */
    var minSpeedKmh = 10.0

    /** Maximum time gap (s) between two samples forming a velocity. */
    var maxPairDt = 3.0

    /** Reject a pair whose speed ratio GPS/wheel falls outside [low, high]. */
    var ratioSanityLow = 0.5

    var ratioSanityHigh = 2.0

    /** Minimum speed-ratio samples required for [hasEnoughToMerge]. */
    var minMergeSamples = 8

    /** Maximum retained ratios (oldest evicted first). */
    var maxStoredRatios = 600

    private val ratios = mutableListOf<Double>() // one GPS/wheel speed ratio per accepted sample
    private var lastWheelKmh: Double? = null
    private var lastGpsKmh: Double? = null
    private var lastTime: Double? = null

    /**
     * Ingest one paired sample. Returns true if it counted toward the session factor,
     * false if it was rejected by a QA gate. [time] is a monotonic time in seconds.
     */
    fun ingest(wheelKmh: Double, gpsGroundKmh: Double, accuracyM: Double, time: Double): Boolean {
        // This return comes before the try block, so non-finite input leaves the pair cursors
        // untouched.
        if (!wheelKmh.isFinite() || !gpsGroundKmh.isFinite()) return false
        try {
            if (accuracyM < 0.0 || accuracyM > maxAccuracyM) return false
            // With minSpeedKmh above zero, this also keeps wheelKmh away from zero in the division
            // below.
            if (wheelKmh < minSpeedKmh || gpsGroundKmh < minSpeedKmh) return false
            // f = ground / wheel. Reject a ratio outside the sanity band.
            val ratio = gpsGroundKmh / wheelKmh
            if (ratio < ratioSanityLow || ratio > ratioSanityHigh) return false
            // Need a previous sample, a sane positive gap, and a bounded implied acceleration.
            val lastN = lastWheelKmh ?: return false
            val lastG = lastGpsKmh ?: return false
            val lastT = lastTime ?: return false
            val dt = time - lastT
            // A zero or backwards gap is rejected here, which also keeps dt from being a zero
            // divisor.
            if (dt <= 0.0 || dt > maxPairDt ||
                abs(wheelKmh - lastN) / dt > maxAccelKmhPerSec ||
                abs(gpsGroundKmh - lastG) / dt > maxAccelKmhPerSec
            ) return false
            // Evict the oldest item when the session cap is reached.
            if (ratios.size >= maxStoredRatios) ratios.removeAt(0)
            ratios.add(ratio)
        } finally {
            // The pair cursors advance whether or not the sample was accepted.
            lastWheelKmh = wheelKmh
            lastGpsKmh = gpsGroundKmh
            lastTime = time
        }
        // This is reached only after the ratio was added, since every rejection returns false
        // inside the try block.
        return true
    }

    val sampleCount: Int get() = ratios.size

    val hasEnoughToMerge: Boolean get() = ratios.size >= minMergeSamples

    /** The session factor k (median of ratios, clamped). Null while no ratio was collected. */
    val sessionFactor: Double?
        get() = if (ratios.isEmpty()) null else SpeedCalibration.clampK(median(ratios))

    fun reset() {
        ratios.clear()
        lastWheelKmh = null
        lastGpsKmh = null
        lastTime = null
    }

    companion object {
        /** Median of [xs]; 1.0 for an empty list. */
        fun median(xs: List<Double>): Double {
            if (xs.isEmpty()) return 1.0
            val sorted = xs.sorted()
            val mid = sorted.size / 2
            // For example, 1.0, 1.1, 1.2 and 1.3 give (1.1 + 1.2) / 2 = 1.15.
            return if (sorted.size % 2 == 1)
                sorted[mid]
            else
                (sorted[mid - 1] + sorted[mid]) / 2.0
        }
    }
}
