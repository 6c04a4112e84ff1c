package app.zaldavio.core

import java.time.Instant

/**
 * Splits an activity into [HRRouteSegment] chunks by the heart-rate zone in effect, so the route
 * can be rendered coloured by zone.
 *
 * Pure/stateless: each track point is mapped to a wall-clock [Instant], that instant mapped back to
 * the ride timeline ([RideReplay.sample] on the HR samples), and the sample's bpm run through
 * [HRAnalysis.zone]. Consecutive points sharing a zone band collapse into one segment.
 */
object HRRouteColoring {

    /**
     * Returns one [HRRouteSegment] per run of consecutive same-zone track points, in route order.
     * Returns an empty list when the route has fewer than 2 timestamped points or no HR is
     * available (in which case the caller should render the route in the plain default colour). We
     * still return segments when HR exists but no in-ride sample maps to a point — those points
     * simply get a null zone.
     */
    fun segments(
        track: List<TrackPoint>,
        samples: List<RideSample>,
        start: Instant,
        profile: HRProfile,
    ): List<HRRouteSegment> {
        // Only timestamped points can be HR-coloured; keep the original relative order.
        val timed = track.filter { it.time != null }
        // Fewer than 2 timed points cannot form a drawn line, and with no HR there are no zones,
        // so both cases return no segments.
        if (timed.size < 2 || !HRAnalysis.hasHeartRate(samples)) return emptyList()

        val out = ArrayList<HRRouteSegment>()
        var current = ArrayList<TrackPoint>(listOf(timed[0]))
        var currentZone = zoneAt(start, samples, profile, timed[0])

        for (i in 1 until timed.size) {
            val p = timed[i]
            val zone = zoneAt(start, samples, profile, p)
            // Null equals null here, so consecutive points without HR collapse into one null-zone
            // run.
            if (zone == currentZone) {
                current.add(p)
            } else {
                // Close the run at THIS point (add it so consecutive runs share the joining vertex
                // and the rendered line has no gap), then start a new run.
                current.add(p)
                out.add(HRRouteSegment(current, currentZone))
                // After a change, the new run holds only the join vertex. If that was the last
                // point, the size check below drops it, because the previous segment already ends
                // there.
                current = ArrayList(listOf(p))
                currentZone = zone
            }
        }
        // Finish the last run (if it has any points beyond the join vertex it already has ≥2).
        if (current.size >= 2) out.add(HRRouteSegment(current, currentZone))
        return out
    }

    /** The HR zone at a single track point, resolved through the ride timeline. */
    private fun zoneAt(
        start: Instant,
        samples: List<RideSample>,
        profile: HRProfile,
        point: TrackPoint,
    ): ArousalZone? {
        // Cannot throw: only points from the time-filtered list reach here.
        val t = checkNotNull(point.time)
        // Whole milliseconds are converted to fractional seconds, e.g. 90,500 ms after start gives
        // 90.5.
        val secs = (t.toEpochMilli() - start.toEpochMilli()) / 1000.0
        val sample = RideReplay.sample(samples, secs) ?: return null
        val bpm = sample.hrBpm ?: return null
        // A non-positive bpm counts as no reading, so the point gets a null zone.
        if (bpm <= 0) return null
        return HRAnalysis.zone(bpm, profile)
    }
}
