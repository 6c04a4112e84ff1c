package app.zaldavio.phone.rides

/** Which parts of a finished ride reached the store. */
data class RideWriteOutcome(
    val rideSaved: Boolean,
    val traceSaved: Boolean,
    val gpxExpected: Boolean,
    val gpxSaved: Boolean,
) {
    val isComplete: Boolean get() = rideSaved && traceSaved && (!gpxExpected || gpxSaved)

    /** The parts that were not stored, e.g. ["trace", "gpx"]. */
    fun failures(): List<String> = buildList {
        if (!rideSaved) add("ride")
        if (!traceSaved) add("trace")
        if (gpxExpected && !gpxSaved) add("gpx")
    }
}
