package app.zaldavio.core

import kotlin.math.abs

/**
 * Snapshot of what the wheel is currently doing. [WheelStateFrameDecoder]
 * produces the base frame; [RigTelemetryMerger] folds [RichTelemetryFrame]
 * values into [pwm], [current], and [temperature].
 */
data class RigTelemetry(
    val wheelConnected: Boolean,
    val motionState: MotionState,
    val turnState: TurnState,
    val intensity: Double,
    val pitchDegrees: Double,
    val speedKmh: Double,
    /// Raw wheel-reported battery. When not positive, [reportedBattery]
    /// returns null.
    val battery: Int,
    val voltage: Double,
    val pwm: Double? = null,
    val current: Double? = null,
    val temperature: Double? = null,
    /// True when [pwm] is an estimate.
    val pwmEstimated: Boolean = false,
    val headlightOn: Boolean = false,
    /// True if this wheel reports the headlight state (see [headlightOn]).
    val headlightValid: Boolean = false,
    val drlOn: Boolean = false,
    /// True if this wheel reports the DRL state (see [drlOn]).
    val drlValid: Boolean = false,
    val wheelCharging: Boolean = false,
) {
    /// Signed speed in km/h for display: 0 inside the ±0.5 deadband, sign
    /// preserved otherwise.
    val displaySpeedKmh: Double get() = displaySpeed(speedKmh)

    /// True when the displayed speed is strictly negative. Strict `<` so
    /// values in the deadband or exactly at zero don't count as reversing.
    val isReversing: Boolean get() = displaySpeedKmh < 0.0

    /**
     * A zero or negative reading is treated as absent, so a genuine 0 shows as null.
     */
    val reportedBattery: Int?
        get() = if (battery > 0) battery else null

    companion object {
        /// Within ±this km/h, the displayed speed collapses to `0` (sign lost).
        const val SPEED_DEADBAND_KMH = 0.5

        /**
         * Strict `<`: -0.4 gives 0.0, but -0.5 stays -0.5. NaN fails the comparison and passes
         * through unchanged.
         */
        fun displaySpeed(raw: Double): Double =
            if (abs(raw) < SPEED_DEADBAND_KMH) 0.0 else raw
    }
}
