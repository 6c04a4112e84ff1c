/*
 * Holds one overlay frame's values at an elapsed time, with null marking each reading that is
 * absent.
 */
package app.zaldavio.core

data class VideoOverlayValues(
    val elapsed: Double,
    val hasTelemetry: Boolean,
    val speedKmh: Double?,
    val pwm: Double?,
    val pwmZone: SafetyZone?,
    val battery: Int?,
    val batteryZone: SafetyZone?,
    val hrBpm: Int?,
    val hrZone: ArousalZone?,
    val position: TrackPoint?,
    val pucker: PuckerKind?,
)
