package app.zaldavio.core

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max

/**
 * Projects a recorded track's GPS fixes into the unit square (0..1, north up). Longitude is
 * shrunk by cos(mid latitude) so the shape is not stretched east-west away from the
 * equator, and the result is centred and aspect-preserved inside a small margin.
 *
 * Only points carrying a [TrackPoint.time] contribute.
 */
class RouteMinimap(track: List<TrackPoint>, private val margin: Double = 0.08) {

    data class Point(val x: Double, val y: Double)

    // Fixes with a wall-clock time.
    private val timed = track.filter { it.time != null }

    /**
     * Fewer than two timed fixes give no outline, and project() then returns null.
     */
    private val hasRoute = timed.size >= 2

    // Side length of the drawable area once the margin is taken off both sides.
    private val window = 1.0 - 2 * margin
    private val lonScale: Double
    private val minPX: Double
    private val maxPY: Double
    private val scale: Double
    private val padX: Double
    private val padY: Double

    /** Route outline in north-up 0..1 coordinates; empty when there is no usable track. */
    val polyline: List<Point>

    init {
        if (!hasRoute) {
            lonScale = 1.0; minPX = 0.0; maxPY = 0.0; scale = 0.0; padX = 0.0; padY = 0.0
            polyline = emptyList()
        } else {
            val lats = timed.map { it.lat }
            val lons = timed.map { it.lon }
            val meanLat = (lats.min() + lats.max()) / 2
            // cos(latitude) de-squashes east-west so 1° longitude spans the true span.
            lonScale = cos(meanLat * PI / 180)
            val px = lons.map { it * lonScale }
            // maxPY is the northernmost latitude, so the north edge maps to the smallest y.
            minPX = px.min(); maxPY = lats.max()
            val pix = px.max() - minPX
            val piy = lats.max() - lats.min()
            val m = max(pix, piy)
            // The longer side fills the window and the shorter one is padded to centre it. With
            // margin 0.08, window 0.84 and spans 0.02 by 0.01 give scale 42, padX 0 and padY 0.21.
            // If all fixes coincide, m is 0, so every point lands at 0.5, 0.5.
            scale = if (m > 0) window / m else 0.0
            padX = (window - pix * scale) / 2; padY = (window - piy * scale) / 2

            polyline = timed.map { tp ->
                Point(
                    margin + padX + (tp.lon * lonScale - minPX) * scale,
                    margin + padY + (maxPY - tp.lat) * scale // y down, north up
                )
            }
        }
    }

    /**
     * Map one track point into the same projection as [polyline]; null when there is no
     * usable route.
     */
    fun project(p: TrackPoint): Point? {
        // Points outside the recorded bounds project outside the 0..1 square.
        if (!hasRoute) return null
        return Point(
            margin + padX + (p.lon * lonScale - minPX) * scale,
            margin + padY + (maxPY - p.lat) * scale
        )
    }
}
