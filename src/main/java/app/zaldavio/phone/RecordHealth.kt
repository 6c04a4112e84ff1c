package app.zaldavio.phone

import java.time.Instant

/** Hands a completed ride window + its in-ride HR samples to Health Connect. */
internal suspend fun recordHealth(
    rideEngine: RideEngine,
    start: Instant,
    end: Instant?,
    hrSamples: List<Pair<Instant, Int>>,
) {
    // A null end throws NullPointerException here, so only a finished window may be passed.
    rideEngine.healthWriter.writeRide(start, end!!, hrSamples, title = "Relo ride")
}
