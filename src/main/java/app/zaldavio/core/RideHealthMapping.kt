package app.zaldavio.core

import java.time.Instant

/**
 * Turn a [Ride] + its [RideTrace] into heart-rate samples. Deliberately a PURE
 * function over the data core — no Android — so the logic is unit-tested on
 * the JVM.
 *
 * Ride.start (epoch s) + Sample.t (elapsed s) give an absolute time,
 * Sample.hrBpm gives the HR. A missing, zero or negative HR is dropped.
 * A ride with no trace yields no samples.
 */
object RideHealthMapping {

    /**
     * Map every trace sample with a positive HR to an absolute
     * [HeartRateSample]. The ride `start` is interpreted as the ride's begin
     * timestamp (epoch seconds).
     */
    fun heartRateSamples(ride: Ride, trace: RideTrace?): List<HeartRateSample> {
        // A null trace yields an empty list rather than an error.
        if (trace == null) return emptyList()
        // start is epoch seconds. Each sample's elapsed time is added to it.
        val baseInstant = Instant.ofEpochSecond(ride.start)
        return trace.samples.mapNotNull { s ->
            val bpm = s.hrBpm ?: return@mapNotNull null
            // A zero or negative rate is dropped, like a missing one.
            if (bpm <= 0) return@mapNotNull null
            // Elapsed seconds are truncated to milliseconds: t = 1.2345 gives 1234 ms.
            HeartRateSample(
                baseInstant.plusMillis((s.t * 1000).toLong()),
                bpm,
            )
        }
    }

    /** The ride's total distance in meters, as one aggregated value. */
    fun distanceMeters(ride: Ride): Double = ride.distanceM.toDouble()

    /**
     * A ride is worth writing iff it has a real duration and distance or
     * moving time. A zero-length "ride" writes nothing.
     */
    fun isWorthWriting(ride: Ride): Boolean =
        ride.durationS > 0 && (ride.distanceM > 0 || ride.movingS > 0)
}
