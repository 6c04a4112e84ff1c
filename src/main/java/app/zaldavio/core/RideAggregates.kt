/*
 * Builds one set of totals from a list of rides through from by summing distance, moving time,
 * duration and battery use and keeping the highest top speed. A ride with no battery data adds 0,
 * and an empty list gives the same zeros as EMPTY.
 */
package app.zaldavio.core

/** Totals across a list of rides. */
data class RideAggregates(
    val rideCount: Int = 0,
    val totalDistanceM: Int = 0,
    val totalMovingS: Int = 0,
    val totalDurationS: Int = 0,
    val topSpeedKmh: Double = 0.0,
    val totalBatteryUsedPct: Int = 0,
) {
    /**
     * Converts metres to kilometres, so 12500 m gives 12.5.
     */
    val totalDistanceKm: Double get() = totalDistanceM / 1000.0

    companion object {
        val EMPTY = RideAggregates()

        fun from(rides: List<Ride>): RideAggregates = RideAggregates(
            rideCount = rides.size,
            totalDistanceM = rides.sumOf { it.distanceM },
            totalMovingS = rides.sumOf { it.movingS },
            totalDurationS = rides.sumOf { it.durationS },
            topSpeedKmh = rides.fold(0.0) { top, ride -> maxOf(top, ride.speed.maxKmh) },
            totalBatteryUsedPct = rides.sumOf { it.battery?.usedPct ?: 0 },
        )
    }
}
