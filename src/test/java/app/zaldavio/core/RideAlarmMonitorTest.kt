/*
 * RideAlarmMonitor.evaluate takes telemetry, or null, and returns the active alarms plus the ones
 * that just triggered a notification. walk feeds a sequence and checks one alarm kind at each
 * step. A rise in severity notifies; a fall does not, and a level holds until the value passes its
 * threshold minus a margin. Null telemetry drops all held levels, and disabled kinds never appear.
 */
package app.zaldavio.core

import app.zaldavio.core.AlarmSeverity.CRITICAL
import app.zaldavio.core.AlarmSeverity.WARNING
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RideAlarmMonitorTest {
    /**
     * Each test varies only the field for the alarm it walks.
     */
    private fun tel(pwm: Double? = null, kmh: Double = 10.0, battery: Int = 50, tempC: Double? = 30.0) =
        RigTelemetry(true, MotionState.ACCELERATING, TurnState.NONE, 1.0, 0.0, kmh, battery, 84.0, pwm = pwm, temperature = tempC)

    /** Feeds [steps] of (telemetry, expected severity of [kind], expected to notify). */
    private fun walk(m: RideAlarmMonitor, kind: RideAlarmKind, steps: List<Triple<RigTelemetry, AlarmSeverity?, Boolean>>) =
        steps.forEachIndexed { i, (t, sev, notify) ->
            val u = m.evaluate(t)
            assertEquals("step $i", sev, u.active.firstOrNull { it.kind == kind }?.severity)
            assertEquals("step $i", notify, u.triggered.any { it.kind == kind })
        }

    @Test
    fun pwmWarnsEscalatesAndRecoversWithHysteresis() = walk(
        RideAlarmMonitor(), RideAlarmKind.PWM, listOf(
            Triple(tel(pwm = 82.0), WARNING, true),
            Triple(tel(pwm = 91.0), CRITICAL, true),
            Triple(tel(pwm = 86.0), CRITICAL, false), // held until below 90 − 5
            Triple(tel(pwm = 84.0), WARNING, false),
            Triple(tel(pwm = 91.0), CRITICAL, true),  // a rise back to critical notifies again
            Triple(tel(pwm = 76.0), WARNING, false),  // held down to 80 − 5
            Triple(tel(pwm = 74.0), null, false),
            Triple(tel(pwm = 82.0), WARNING, true),
        ),
    )

    @Test
    fun lowBatteryMirrorsTheBandDownwards() = walk(
        RideAlarmMonitor(), RideAlarmKind.LOW_BATTERY, listOf(
            Triple(tel(battery = 15), WARNING, true),
            Triple(tel(battery = 9), CRITICAL, true),
            Triple(tel(battery = 12), CRITICAL, false), // held up to 10 + 3
            Triple(tel(battery = 14), WARNING, false),
            Triple(tel(battery = 22), WARNING, false),  // held up to 20 + 3
            Triple(tel(battery = 24), null, false),
            Triple(tel(battery = 0), null, false),      // 0 is "not reported", not empty
        ),
    )

    @Test
    fun alarmsSortBySeverityHonourTogglesAndResetWithoutTelemetry() {
        val m = RideAlarmMonitor()
        // -40 km/h counts as overspeed, and 76 °C is a critical temperature.
        val hot = tel(kmh = -40.0, tempC = 76.0)
        val u = m.evaluate(hot)
        // Active alarms are sorted with CRITICAL first.
        assertEquals(listOf(RideAlarmKind.TEMPERATURE to CRITICAL, RideAlarmKind.OVERSPEED to WARNING),
            u.active.map { it.kind to it.severity })
        assertEquals(CRITICAL, m.peak!!.severity)
        // The same levels again trigger nothing new.
        assertTrue(m.evaluate(hot).triggered.isEmpty())
        assertTrue(m.evaluate(null).active.isEmpty())
        // After a null reading both alarms notify again.
        assertEquals(2, m.evaluate(hot).triggered.size) // held levels were dropped
        m.thresholds = RideAlarmThresholds(overspeedEnabled = false, temperatureEnabled = false)
        assertTrue(m.evaluate(hot).active.isEmpty())
    }

    @Test
    fun storedThresholdsDecodeTolerantly() {
        val custom = RideAlarmThresholds(pwmWarnPct = 70.0, lowBatteryEnabled = false)
        assertEquals(custom, RideAlarmThresholds.decode(RideAlarmThresholds.encode(custom)))
        // The unknown key is ignored and every missing key keeps its default.
        assertEquals(RideAlarmThresholds(overspeedKmh = 40.0), RideAlarmThresholds.decode("""{"overspeedKmh":40.0,"future":1}"""))
        // Malformed JSON or null falls back to DEFAULT.
        assertEquals(RideAlarmThresholds.DEFAULT, RideAlarmThresholds.decode("{not json"))
        assertEquals(RideAlarmThresholds.DEFAULT, RideAlarmThresholds.decode(null))
    }
}
