package app.zaldavio.core

/** One file in a local ride's on-disk layout. Pure data — this only names
 *  which of a ride's files exist and where, so the naming/shape is
 *  unit-tested without Android. */
data class RideFileEntry(
    val rideId: String,
    val kind: Kind,
    /** Path RELATIVE to the local rides root, posix-separated
     *  (`YYYY/MM/<rideId>.<ext>`). */
    val relativePath: String,
) {
    /**
     * Entries are listed trace, GPX, then summary. Only SUMMARY is always present.
     */
    enum class Kind { TRACE, GPX, SUMMARY }
}
