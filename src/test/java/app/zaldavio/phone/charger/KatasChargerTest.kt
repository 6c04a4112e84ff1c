/*
 * Runs a full charge against ChargerStub from the ride tab's charger card: connect and
 * authenticate, name the wheel, pick the Daily goal, start, then stop. The stub's pack voltage
 * rises with the charge delivered (voltsPerAmpSecond). After settling, the output reads the set
 * 128.0 V and the current has tapered off.
 */
package app.zaldavio.phone.charger

import app.zaldavio.phone.launchToRideTab
import app.zaldavio.stubs.AppLaunch
import app.zaldavio.stubs.ChargerStub
import app.zaldavio.stubs.Ui
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KatasChargerTest {
    @After fun close() = AppLaunch.close()

    /** The live "Output voltage" reading of the charge screen. */
    private fun outputVoltage(): String = Ui.texts().let { it[it.indexOf("Output voltage") + 1] }

    @Test
    fun chargerConnectsChargesToThePlannedVoltageAndStops() {
        val charger = ChargerStub(packVolts = 120.0f, voltsPerAmpSecond = 0.5f).apply { bringUp() }
        launchToRideTab()
        // The "Charger nearby" card of the ride tab connects and opens the charge screen.
        Ui.tap("Start charging")
        Ui.settle(2000)
        assertTrue(charger.authed)
        assertTrue(Ui.shows("Connected to HWCDQ-7A21"))
        Ui.type("Wheel name", "Road")
        Ui.tap("Continue")
        assertEquals("120.0 V", outputVoltage())
        Ui.tap("Daily")
        Ui.tap("Start")
        Ui.settle(3000)
        assertTrue(charger.outputOn)
        // Daily for this wheel plans 128.0 V at 5.0 A, and these are the values the charger is
        // told.
        assertEquals(128.0f, charger.setVolts)
        assertEquals(5.0f, charger.setAmps)
        Ui.settle(5000)
        assertEquals("128.0 V", outputVoltage())
        // At the planned voltage the charge current has tapered off.
        assertTrue(charger.amps < 0.1f)

        Ui.tap("Stop now")
        Ui.settle(1000)
        assertFalse(charger.outputOn)
        assertEquals(0f, charger.amps)
        assertTrue(Ui.shows("Pick a charge goal"))
        // The charger refused no command during the whole run.
        assertEquals(emptyList<List<Byte>>(), charger.refused.map { it.toList() })
    }
}
