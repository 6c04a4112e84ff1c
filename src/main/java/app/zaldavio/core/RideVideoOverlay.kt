package app.zaldavio.core

import java.time.Instant
import kotlin.math.roundToLong

/** Pure assembly of video overlay rows from ride samples and a GPS track. */
object RideVideoOverlay {

    /**
     * Gives each sample its absolute time from [start] and, when the track
     * has at least two timed points, an interpolated position (else null).
     */
    fun align(
        samples: List<RideSample>,
        track: List<TrackPoint>,
        start: Instant,
    ): List<OverlaySample> {
        // Interpolation needs two timed points; below that every position is null instead of
        // calling RideReplay.position.
        val gpsUsable = track.count { it.time != null } >= 2
        // Sample offsets are seconds. t = 1.25 becomes start plus 1250 ms.
        return samples.map { s ->
            OverlaySample(
                s,
                start.plusMillis((s.t * 1000).roundToLong()),
                if (gpsUsable) RideReplay.position(track, s.t, start) else null,
            )
        }
    }

    /** True if any row has a position. */
    fun hasGps(rows: List<OverlaySample>): Boolean = rows.any { it.position != null }
}
