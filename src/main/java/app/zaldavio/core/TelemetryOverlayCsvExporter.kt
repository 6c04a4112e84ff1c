package app.zaldavio.core

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Schreibt denselben aufgelösten Zeitverlauf, den [RideVideoOverlay] liefert,
 * als CSV: eine Kopfzeile, danach eine Zeile je Overlay-Sample, etwa so
 * (ohne GPS-Spalten):
 *
 * ```
 * date,speed (m/s),motor pwm (%),battery (%),voltage (V),current (A),power (W),temperature (°C),pitch angle (deg)
 * ```
 *
 *  - Mit GPS stehen die Spalten **lat (deg),lon (deg),alt (m)** vor den
 *    Telemetriedaten.
 *  - Einheiten stecken in den Spaltennamen (m/s, %, V, A, W, °C, deg).
 */
object TelemetryOverlayCsvExporter {

    /**
     * The literal 'Z' is correct only because the zone is fixed to UTC; without a zone, formatting
     * an Instant throws.
     */
    private val iso: DateTimeFormatter = DateTimeFormatter
        .ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        .withZone(ZoneOffset.UTC)

    // Header-Namen mit Einheit im Klammer-Suffix.
    private const val TELEMETRY_HEADERS =
        "speed (m/s),motor pwm (%),battery (%),voltage (V),current (A),power (W),temperature (°C),pitch angle (deg)"

    /** Zusätzliche Spaltenbezeichnungen für optionale GPS-Werte. */
    private const val GEO_HEADERS = "lat (deg),lon (deg),alt (m)"

    /**
     * Kopfzeile: bei [hasGps] werden die GeoHeader dem Telemetrie-Block
     * vorangestellt; ohne GPS folgen die Telemetrie-Spalten direkt auf `date`.
     */
    fun header(hasGps: Boolean): String =
        buildString {
            append("date")
            if (hasGps) append(",").append(GEO_HEADERS)
            append(",").append(TELEMETRY_HEADERS)
        }

    /**
     * Baut das CSV aus Rohdaten: [samples] und [track] werden ab [start] wie
     * im Overlay-Video aufgelöst. Ohne GPS werden nur `date` und die
     * Telemetrie-Spalten geschrieben; mit GPS gehören vor den restlichen
     * Feldern die Spalten `lat (deg),lon (deg),alt (m)`.
     */
    fun csv(samples: List<RideSample>, track: List<TrackPoint>, start: Instant): String =
        csv(RideVideoOverlay.align(samples, track, start))

    fun csv(rows: List<OverlaySample>): String {
        // Decided once for all rows, so every row has the header's column count even when some
        // rows lack a position.
        val hasGps = RideVideoOverlay.hasGps(rows)
        // Every line ends with '\n'; with no rows the output is the header line alone.
        val sb = StringBuilder(header(hasGps)).append('\n')
        rows.forEach { row ->
            val s = row.sample
            val fields = buildList {
                add(iso.format(row.date))
                if (hasGps) {
                    add(optNum(row.position?.lat, 6))
                    add(optNum(row.position?.lon, 6))
                    add(optNum(row.position?.ele, 1))
                }
                // Converts km/h to m/s to match the header unit: 36 km/h becomes 10.000.
                add(num(s.speedKmh / 3.6, 3))
                add(optNum(s.pwm, 2))
                // Written as is, without the decimal formatting the other columns get.
                add(s.battery.toString())
                add(num(s.voltage, 2))
                add(optNum(s.current, 2))
                add(optNum(s.powerW, 1))
                add(optNum(s.tempC, 1))
                add(num(s.pitchDeg, 1))
            }
            sb.append(fields.joinToString(separator = ",")).append('\n')
        }
        return sb.toString()
    }
}
