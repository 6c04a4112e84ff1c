package app.zaldavio.core

/** A ride's recorded telemetry samples. */
data class RideTrace(val schema: Int = 1, val rideId: String, val samples: List<RideSample>)
