package app.zaldavio.core

/**
 * Pure mapping of a ride ID to its on-disk file layout: the optional trace and
 * GPX files and the summary JSON, all sharing the ride id as their stem under
 * `YYYY/MM/` taken from the id. An invalid id maps to no files.
 */
object RideFileManifest {

    fun entries(rideId: String, hasTrace: Boolean, hasGpx: Boolean): List<RideFileEntry> {
        // Validation guarantees the "ride-" prefix and eight digits, so the take/drop slices below
        // are safe.
        if (!RideId.isValid(rideId)) return emptyList()
        // The first four digits after "ride-" are the year, the next two the month. The shape
        // check does not ensure they are a real date.
        val year = rideId.substringAfter("ride-").take(4)
        val month = rideId.substringAfter("ride-").drop(4).take(2)
        return buildList {
            if (hasTrace) add(RideFileEntry(
                rideId, RideFileEntry.Kind.TRACE, posix(year, month, rideId, "trace.json"),
            ))
            if (hasGpx) add(RideFileEntry(
                rideId, RideFileEntry.Kind.GPX, posix(year, month, rideId, "gpx"),
            ))
            // The summary is always listed, regardless of the flags.
            add(RideFileEntry(
                rideId, RideFileEntry.Kind.SUMMARY, posix(year, month, rideId, "json"),
            ))
        }
    }

    private fun posix(year: String, month: String, rideId: String, ext: String): String {
        val segs: List<String> = listOf(year, month, "$rideId.$ext")
        // Always '/'-separated, independent of the host's file separator.
        return segs[0] + "/" + segs[1] + "/" + segs[2]
    }
}
