package app.zaldavio.core

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToInt

/**
 * DJI-style metadata subtitle (`.srt`) exporter: one cue per overlay sample, numbered from 1, each
 * ending at the next sample's time and carrying DJI's telemetry keys (`[latitude: ]`, `[longtitude: ]`,
 * `[altitude: ]`, `[speed: ]`, `[pwm: ]`, `[temperature: ]`) after a `FrameCnt:` / `DiffTime:` prefix and
 * a UTC timestamp. An empty ride yields an empty string.
 */
object DjiSrtExporter {

    private val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss,SSS", Locale.US).withZone(ZoneOffset.UTC)

    /** The `.srt` text for raw samples and track, aligned via [RideVideoOverlay.align]. */
    fun srt(samples: List<RideSample>, track: List<TrackPoint>, start: Instant): String =
        srt(RideVideoOverlay.align(samples, track, start))

    /**
     * The `.srt` text for already-aligned [rows]. Each cue ends where the next one starts; the last cue
     * lasts as long as the gap before it, or one second when there is only one row.
     */
    fun srt(
        rows: List<OverlaySample>,
    ): String {
        if (rows.isEmpty()) return ""
        return buildString {
            rows.forEachIndexed { i, a ->
                val frameNo = i + 1
                val t = a.sample.t
                // Because frameNo is i + 1, rows[frameNo] is the next row. Only the last row
                // reaches the else branch.
                val end = if (frameNo < rows.size) {
                    rows[frameNo].sample.t
                } else {
                    // The last cue repeats the previous gap: with times 0.0 and 0.5, it ends at
                    // 1.0. A lone row has no previous gap, so it gets 1 s.
                    val gap = if (rows.size >= 2) t - rows[i - 1].sample.t else 1.0
                    gap + t
                }
                // The cue length in whole milliseconds, for example 0.5 s gives 500.
                val diffMs = ((end - t) * 1000).roundToInt()
                val stats = StringBuilder()
                // Latitude, longitude and altitude keys appear only when the row has a position.
                // Speed, pwm and temperature are always written.
                a.position?.let {
                    stats.append("[latitude: ${num(it.lat, 6)}]")
                    stats.append("[longtitude: ${num(it.lon, 6)}]")
                    stats.append("[altitude: ${optNum(it.ele, 1, true)}]")
                }
                stats.append("[speed: ${num(a.sample.speedKmh, 1)}]")
                stats.append("[pwm: ${optNum(a.sample.pwm, 0, true)}]")
                stats.append("[temperature: ${optNum(a.sample.tempC, 1, true)}]")
                append("$frameNo\n")
                append("${timecode(t)} --> ${timecode(end)}\n")
                append("FrameCnt: $frameNo, DiffTime: ${diffMs}ms ${stamp.format(a.date)} $stats\n\n")
            }
        }
    }

    /** SRT timecode `HH:MM:SS,mmm` for [seconds] seconds. */
    fun timecode(seconds: Double): String {
        // Rounding once to total milliseconds keeps the fields consistent: 0.9996 s becomes 1000
        // ms, giving 00:00:01,000. Likewise 3723.4567 s gives 01:02:03,457.
        val totalMs = (seconds * 1000).roundToInt()
        return String.format(
            Locale.ROOT, "%02d:%02d:%02d,%03d",
            totalMs / 3_600_000, (totalMs % 3_600_000) / 60_000, (totalMs % 60_000) / 1000, totalMs % 1000,
        )
    }
}
