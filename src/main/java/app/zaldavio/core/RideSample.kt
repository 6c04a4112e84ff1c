package app.zaldavio.core

/**
 * Eine Messprobe einer Fahrt. [hrBpm] und [pwmEstimated] sind optional.
 */
data class RideSample(
    /** Sekunden seit Fahrtstart, mit Nachkommastellen. */
    val t: Double,
    val distanceM: Double,
    val speedKmh: Double,
    val pwm: Double?,
    val battery: Int,
    val voltage: Double,
    val current: Double?,
    val powerW: Double?,
    val tempC: Double?,
    val pitchDeg: Double,
    val hrBpm: Int? = null,
    /** Ob [pwm] geschaetzt statt gemessen ist. */
    val pwmEstimated: Boolean? = null,
)
