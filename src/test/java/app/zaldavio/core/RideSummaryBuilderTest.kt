/*
 * Drives RideSummaryBuilder with RigTelemetry readings at whole-second instants and checks the
 * finished Ride. The checks cover the id, the duration net of pauses, moving time and distance,
 * speed, battery and alerts, and how implausible speeds are replaced. Each test makes its own
 * builder, ingests in time order and then calls finish.
 */
package app.zaldavio.core

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RideSummaryBuilderTest {
    private val start = Instant.parse("2024-03-05T06:07:08Z")

    private fun builder() = RideSummaryBuilder(start, "UTC", null, Ride.AppInfo("android", "1.0"), RideAlarmThresholds.DEFAULT)

    /**
     * Only speed and battery vary between readings; every other telemetry field stays fixed.
     */
    private fun tel(kmh: Double, battery: Int = 80) =
        RigTelemetry(true, MotionState.ACCELERATING, TurnState.NONE, 1.0, 0.0, kmh, battery, 84.0)

    /**
     * Instants are whole seconds after start, so each step is one second unless a test jumps
     * ahead.
     */
    private fun at(s: Long) = start.plusSeconds(s)

    @Test
    fun summarisesDistanceTimePausesGapsAndAlerts() {
        val b = builder()
        // Overspeed (35) fires at 36, holds at 32 (re-arm is below 31), re-arms at 28, fires again.
        listOf(36.0, 32.0, 36.0, 28.0).forEachIndexed { i, v -> b.ingest(tel(v), at(i.toLong())) }
        b.ingest(tel(36.0, battery = 19), at(4)) // overspeed again + low battery
        b.ingest(tel(36.0, battery = 18), at(5))
        b.pause(at(5))
        // While paused, ingest returns null instead of a speed.
        assertNull(b.ingest(tel(36.0, battery = 18), at(30)))
        b.resume(at(65))
        b.ingest(tel(36.0, battery = 18), at(66)) // baseline only
        b.ingest(tel(36.0, battery = 18), at(67))
        b.ingest(tel(36.0, battery = 18), at(107)) // a 40 s gap is skipped
        val ride = b.finish()

        // The id is built from the start instant's date and time digits in UTC.
        assertEquals("ride-20240305-060708", ride.id)
        assertEquals(47, ride.durationS)  // 107 s minus the 60 s pause
        // Six one-second intervals count: the five from 0 to 5 before the pause and the one from
        // 66 to 67. The 40 s step to 107 adds nothing.
        assertEquals(6, ride.movingS)
        assertEquals(57, ride.distanceM)  // (34 + 34 + 32 + 32 + 36 + 36) km/h·s / 3.6
        // The max is 36. The second value, 34, equals 204 / 6, the mean of the six interval
        // averages behind the distance.
        assertEquals(Ride.Speed(36.0, 34.0), ride.speed)
        assertEquals(Ride.Battery(80, 18), ride.battery)
        assertEquals(3, ride.alerts.count)
        // Each kind appears once, in the order first raised, even though overspeed fired more than
        // once.
        assertEquals(listOf("overspeed", "low_battery"), ride.alerts.kinds)
        assertNull(ride.lean)
    }

    @Test
    fun speedSpikesAndGpsPhantomsAreReplacedByTheLastPlausibleSpeed() {
        val b = builder()
        assertEquals(20.0, b.ingest(tel(20.0), at(0))!!, 0.0)
        // A reading outside the plausible band is dropped, and ingest returns the last accepted
        // 20.
        assertEquals(20.0, b.ingest(tel(200.0), at(1))!!, 0.0) // beyond the plausible band
        assertEquals(20.0, b.ingest(tel(90.0), at(2))!!, 0.0)  // 70 km/h in 2 s exceeds the ramp cap
        // With GPS at 20 km/h the cap is 1.6 × 20 + 8 = 40, so 45 is replaced.
        assertEquals(20.0, b.ingest(tel(45.0), at(3), gpsGroundKmh = 20.0)!!, 0.0) // above 1.6 × GPS + 8
        val ride = b.finish()
        // Replaced readings never reach the max or the overspeed check, so the ride peaks at 20
        // with no alerts.
        assertEquals(20.0, ride.speed.maxKmh, 0.0)
        assertEquals(0, ride.alerts.count)
    }
}
