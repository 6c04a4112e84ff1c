package app.zaldavio.core

/** A heart-rate rollup of a ride trace. [maxBpmAtElapsed] is the elapsed
 *  time (seconds) at which [maxBpm] was reached. */
data class RideIntensity(
    val hasHR: Boolean,
    val avgBpm: Int?,
    val maxBpm: Int?,
    val maxBpmAtElapsed: Double?,
    val zones: List<ArousalZoneBin>,
    val score: Int,
    val hrSeconds: Double,
)
