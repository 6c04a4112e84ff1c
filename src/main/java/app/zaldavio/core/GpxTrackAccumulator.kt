package app.zaldavio.core

/**
 * The recorded GPX track. Keeps a fix only when it is at least [minInterval]
 * seconds after the LAST KEPT point OR at least [minDistanceMeters] metres from
 * it (so a stationary rider doesn't produce an endless run of identical
 * coordinates). Bounded at [maxPoints].
 */
class GpxTrackAccumulator(
    var minInterval: Double = 1.0,    // seconds between kept points
    var minDistanceMeters: Double = 5.0,
    // Max kept points; the track is held in memory, so it must be bounded.
    var maxPoints: Int = 5000,
) {
    private var last: TrackPoint? = null
    private val kept = ArrayList<TrackPoint>()
    /**
     * A read-only view of the same list, so it reflects later adds.
     */
    val points: List<TrackPoint> get() = kept
    val isEmpty: Boolean get() = kept.isEmpty()

    /** Append `p` if at least minInterval has passed since the last kept point OR
     *  dist ≥ minDistanceMeters. Always keep the first point. Returns true if kept.
     *  No-op once [maxPoints] is reached. */
    fun add(p: TrackPoint): Boolean {
        // Once full, every later point is refused, including ones far away.
        if (kept.size >= maxPoints) return false
        val l = last
        if (l == null) { kept.add(p); last = p; return true }
        // A timestamp-less fix can't satisfy the time branch.
        val dt = if (l.time != null && p.time != null)
            (p.time.toEpochMilli() - l.time.toEpochMilli()) / 1000.0 else Double.MAX_VALUE
        val dist = GpsPointGate.haversineMeters(l.lat, l.lon, p.lat, p.lon)
        // A point is dropped only when it is both too soon and too close: 0.5 s with 3 m is
        // dropped, while 0.5 s with 6 m is kept. A missing time gives dt = MAX_VALUE, so the point
        // is kept.
        if (dt < minInterval && dist < minDistanceMeters) return false
        kept.add(p); last = p; return true
    }
}
