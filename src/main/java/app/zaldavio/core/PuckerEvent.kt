package app.zaldavio.core

/** One detected pucker event. */
data class PuckerEvent(
    /** Elapsed time of the event in seconds. */
    val elapsed: Double,
    /** Heart rate at the moment the event fired. */
    val bpm: Int,
    /** Heart-rate rise associated with the event. */
    val deltaBpm: Int,
    /** PWM at the event, or null if the wheel sent none. */
    val pwm: Double?,
    /** Speed when the event fired. */
    val speedKmh: Double,
    val kind: PuckerKind,
)
