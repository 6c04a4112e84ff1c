package app.zaldavio.core

import kotlin.math.max
import kotlin.math.min

data class HRProfile(val maxBpm: Int, val restBpm: Int? = null) {

    /**
     * This returns a fraction, not a percent: 171 bpm at max 190 gives 0.9. The max(…, 1) guards
     * against dividing by zero.
     */
    fun percentHRmax(bpm: Int): Double = bpm.toDouble() / max(maxBpm, 1)

    /** Physiological intensity 0..1 — heart-rate reserve when the resting
     * rate is known and below max, fraction-of-max otherwise. */
    fun intensityFraction(bpm: Int): Double {
        // Heart-rate reserve example: rest 60, max 190, 125 bpm gives 65 / 130 = 0.5. A rate below
        // rest clamps to 0.
        val k = if (restBpm != null && maxBpm > restBpm) {
            (bpm.toDouble() - restBpm) / (maxBpm - restBpm)
        } else {
            bpm.toDouble() / max(maxBpm, 1)
        }
        return min(max(k, 0.0), 1.0)
    }

    /** Stress 0..1: rises linearly from 50 % to 100 % of max heart rate. */
    fun stressFraction(bpm: Int): Double =
        min(max((percentHRmax(bpm) - 0.5) / 0.5, 0.0), 1.0)

    companion object {
        const val FALLBACK_REST_BPM = 60
        const val MIN_MAX_BPM = 140
        const val MAX_MAX_BPM = 210
        const val DEFAULT_MAX_BPM = 190

        // Age 30 gives 190. Age 5 gives 215, clamped to 210. Age 90 gives 130, raised to 140.
        fun estimatedMax(age: Int): Int = clampMax(220 - age)

        /** Effective max for zone math: an explicit value wins, then an
         * age estimate, then the built-in default. */
        fun effectiveMax(explicit: Int, age: Int): Int = when {
            // An explicit max is clamped as well. 250 becomes 210.
            explicit > 0 -> clampMax(explicit)
            age > 0 -> estimatedMax(age)
            else -> DEFAULT_MAX_BPM
        }

        fun clampMax(v: Int): Int = min(max(v, MIN_MAX_BPM), MAX_MAX_BPM)
    }
}
