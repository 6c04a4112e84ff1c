package app.zaldavio.core

/**
 * One contiguous stretch of a recorded route in a single heart-rate zone — drawn in that zone's
 * accent colour, so the route is arousal-coloured. [points] are a run of consecutive track points;
 * adjacent segments SHARE their join vertex (the last point of one is the first of the next) so the
 * rendered polyline has no gap. [zone] is null when no HR is available for these points (drawn in
 * the default neutral colour).
 */
data class HRRouteSegment(val points: List<TrackPoint>, val zone: ArousalZone?)
