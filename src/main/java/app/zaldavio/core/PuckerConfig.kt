package app.zaldavio.core

/**
 * Thresholds for detecting pucker events: near cut-out (PWM, heart rate and acceleration),
 * hard acceleration, hard braking and high-speed riding. PWM values are on a 0–100 scale.
 */
data class PuckerConfig(
    val hrSpikeDeltaBpm: Double = 12.0,
    val baselineWindowS: Double = 45.0,
    val highPercentHRmax: Double = 0.85,
    val highPwm: Double = 80.0,
    val hardDecelKmhPerS: Double = 7.0,
    val hardAccelKmhPerS: Double = 7.0,
    /** A per-second heart-rate change above this is treated as an implausible reading. */
    val maxPlausibleHRRateBpmPerS: Double = 25.0,
    /** PWM and the HR rise must land in this window to count as the same effort. */
    val coincidenceWindowS: Double = 3.0,
    /** Above-threshold seconds closer than this merge into one event. */
    val mergeWindowS: Double = 6.0,
    /** Fraction of the wheel's top speed that counts as high speed. */
    val highSpeedFractionOfMax: Double = 0.8,
)
