/*
 * Holds a schema number, an update value and one Entry per listed ride.
 */
package app.zaldavio.core

/** Index of the available rides. */
data class RideIndex(
    val schema: Int = 1,
    val updated: Long,
    val rides: List<Entry>,
) {
    /**
     * One listed ride: its path, start, duration, distance and a gpx flag.
     */
    data class Entry(val path: String, val start: Long, val durationS: Int, val distanceM: Int, val gpx: Boolean)
}
