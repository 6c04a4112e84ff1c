package app.zaldavio.core

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Speed calibration snapshot.
 *
 * Measuring the ratio
 *
 *     k = groundTruthSpeed / controllerExpectedSpeed
 *
 * lets [corrected] map the raw board reading back to a more accurate estimate.
 */
data class SpeedCalibration(
    /** Correction factor k = ground / expected, clamped to [kMin, kMax]. */
    val k: Double,
    /** How many qualifying samples contributed. */
    val sampleCount: Int,
    /** 0.0..1.0, rises with samples. Not used to damp. */
    val confidence: Double,
    val updatedAt: Long,
) {
    /**
     * Applies calibration only once enough samples exist. Returns the raw value unchanged
     * otherwise.
     */
    fun corrected(rawKmh: Double): Double =
        if (isValid) k * rawKmh else rawKmh

    /** True once enough samples exist for [corrected] to be applied. */
    val isValid: Boolean get() = sampleCount >= minValidSamples

    /** Percent offset between corrected and raw speed, for display ("+2%" / "-1%"). */
    val offsetPercent: Int
        get() = ((k - 1.0) * 100.0).roundToInt()

    companion object {
        /** Clamp bounds for k. */
        const val kMin = 0.80
        const val kMax = 1.15

        /** Minimum samples before a calibration is considered valid. */
        const val minValidSamples = 20

        /** Sample count at which confidence saturates (1.0). */
        const val targetSamples = 60

        // A NaN input passes through unclamped.
        fun clampK(k: Double): Double = min(kMax, max(kMin, k))

        // Negative counts count as zero. For example, 30 samples gives 0.5 and 60 or more gives
        // 1.0.
        fun confidence(count: Int): Double =
            min(1.0, max(0, count).toDouble() / targetSamples.toDouble())

        /**
         * Pools one completed ride session into the stored calibration. Sessions are
         * combined weighted by sample count. The resulting sample count is capped at
         * [sampleCap] (default 300).
         */
        fun pooled(
            prior: SpeedCalibration?,
            sessionFactor: Double,
            sessionCount: Int,
            now: Long,
            sampleCap: Int = 300,
        ): SpeedCalibration {
            // Without a prior, k 1.0 carries zero weight, so the session factor alone decides.
            val priorK = prior?.k ?: 1.0
            val priorSamples = max(0, prior?.sampleCount ?: 0)
            val session = max(0, sessionCount)
            val total = priorSamples + session

            // For example, a prior of 1.05 over 100 samples and a session of 1.10 over 50 give
            // (105 + 55) / 150, about 1.067.
            val newK = if (total > 0)
                (priorK * priorSamples + sessionFactor * session) / total
            else
                1.0 // no samples: identity

            // Capping the count limits how much weight the prior carries later. For example, 280 +
            // 40 gives 300.
            val cappedSamples = min(sampleCap, total)
            return SpeedCalibration(
                k = clampK(newK),
                sampleCount = cappedSamples,
                confidence = confidence(cappedSamples),
                updatedAt = now,
            )
        }
    }
}
