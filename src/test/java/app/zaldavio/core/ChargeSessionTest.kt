/*
 * ChargeSession turns a mode into a ChargePlan bounded by the BatteryEnvelope and then drives a
 * ChargerControlling. The fake Charger logs each call, so the test can check that every start sets
 * voltage, then current, then begins.
 */
package app.zaldavio.core

import app.zaldavio.core.BatteryEnvelope.Mode
import org.junit.Assert.assertEquals
import org.junit.Test

class ChargeSessionTest {
    private class Charger : ChargerControlling {
        val log = mutableListOf<String>()
        override val voltage: Float? = 71.3f
        override fun beginCharging() { log += "begin" }
        override fun setCurrent(current: Float) { log += "I=$current" }
        override fun setVoltage(v: Float) { log += "V=$v" }
        override fun stopCharging() { log += "stop" }
    }

    @Test
    fun planArmsTheChargerWithinTheEnvelope() {
        val charger = Charger()
        val session = ChargeSession(BatteryEnvelope(20), "Sherman", charger)
        // The requested 12 A is cut to the charger's 8 A, and Daily on 20 cells targets 80 V.
        val plan = session.plan(Mode.Daily, current = 12f, chargerMaxCurrent = 8f)
        assertEquals(ChargePlan("Sherman", 20, Mode.Daily, 80f, 8f), plan)
        // Custom(99f) lands on 84 V, the same top voltage that start clamps to below.
        assertEquals(listOf(83f, 76f, 60f, 84f), listOf(Mode.Trip, Mode.Storage, Mode.Custom(20f), Mode.Custom(99f)).map { session.plan(it).targetVoltage })

        session.start(plan)
        assertEquals(ChargeSession.Phase.CHARGING, session.phase)
        // A hand-made plan past the envelope is clamped again on start.
        session.start(plan.copy(targetVoltage = 95f, current = 15f))
        // Both values are clamped: 95 V becomes 84 V and 15 A becomes 10 A.
        assertEquals(plan.copy(targetVoltage = 84f, current = 10f), session.activePlan)
        session.stop()
        assertEquals(listOf("V=80.0", "I=8.0", "begin", "V=84.0", "I=10.0", "begin", "stop"), charger.log)
        assertEquals(ChargeSession.Phase.STOPPED, session.phase)
        // liveVoltage passes through the charger's own reading.
        assertEquals(71.3f, session.liveVoltage)
    }
}
