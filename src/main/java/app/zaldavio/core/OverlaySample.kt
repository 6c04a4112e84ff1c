package app.zaldavio.core

import java.time.Instant

/**
 * One driving-overlay sample along a ride.
 *
 * [date] is the absolute instant of the sample.
 */
data class OverlaySample(
    val sample: RideSample,
    val date: Instant,
    /** Map position at this sample (a track point), or null before any fix. */
    val position: TrackPoint?,
)
