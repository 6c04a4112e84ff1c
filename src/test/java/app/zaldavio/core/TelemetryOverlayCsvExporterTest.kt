/*
 * Checks TelemetryOverlayCsvExporter.csv. Given two track points with times, each sample row gets
 * a position interpolated at the sample's time, and speed is converted from km/h to m/s. With a
 * single track point the latitude, longitude and altitude columns are left out.
 */
package app.zaldavio.core

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Test

class TelemetryOverlayCsvExporterTest {
    private val start = Instant.parse("2024-01-01T00:00:00Z")
    private val samples = listOf(
        RideSample(0.0, 0.0, 36.0, 40.0, 80, 84.0, -2.5, 210.0, 30.14, -1.5),
        RideSample(1.0, 10.0, 18.0, null, 79, 83.5, null, null, null, 0.0),
    )

    @Test
    fun rowsCarryTheInterpolatedPositionAndMetricUnits() {
        val track = listOf(
            TrackPoint(48.0, 2.0, 100.0, start),
            TrackPoint(48.000002, 2.000002, 102.0, start.plusSeconds(2)),
        )
        // Second 1 lies halfway between the fixes, so latitude, longitude and altitude (101) are
        // midpoints. The speeds 36 and 18 km/h become 10 and 5 m/s, and 30.14 prints as 30.1.
        assertEquals(
            TelemetryOverlayCsvExporter.header(true) + "\n" +
                "2024-01-01T00:00:00.000Z,48,2,100,10,40,80,84,-2.5,210,30.1,-1.5\n" +
                "2024-01-01T00:00:01.000Z,48.000001,2.000001,101,5,,79,83.5,,,,0\n",
            TelemetryOverlayCsvExporter.csv(samples, track, start),
        )
    }

    @Test
    fun withoutTwoTimedTrackPointsThereAreNoGpsColumns() {
        // A single track point, even one with a time, leaves only the date and telemetry columns.
        val csv = TelemetryOverlayCsvExporter.csv(samples, listOf(TrackPoint(48.0, 2.0, null, start)), start)
        assertEquals("date,speed (m/s),motor pwm (%),battery (%),voltage (V),current (A),power (W),temperature (°C),pitch angle (deg)",
            csv.lines().first())
        // Index 2 is the second sample's row, after the header and the first row.
        assertEquals("2024-01-01T00:00:01.000Z,5,,79,83.5,,,,0", csv.lines()[2])
    }
}
