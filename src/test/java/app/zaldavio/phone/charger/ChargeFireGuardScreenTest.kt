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
class ChargeFireGuardScreenTest {
    @After fun close() = AppLaunch.close()

    @Test
    fun theFireGuardBlocksAGoalAndAConfirmWithoutAFittingPackReading() {
        // The charger is on, but no pack is plugged onto its terminals yet.
        val charger = ChargerStub(packVolts = 0f).apply { bringUp() }
        launchToRideTab()
        Ui.tap("Start charging")
        Ui.settle(2000)
        Ui.type("Wheel name", "Road")
        Ui.tap("Continue")
        assertTrue(Ui.shows("Road"))

        // No usable reading (a charger without a pack reads 0 V): picking a goal is refused.
        Ui.tap("Daily")
        assertTrue(Ui.shows("Charging blocked"))
        assertTrue(Ui.shows("Waiting for a voltage reading"))
        Ui.tap("Close")

        // A 50 V pack can't be the 32S wheel the profile names.
        charger.packVolts = 50f
        Ui.settle(2000)
        Ui.tap("Daily")
        assertTrue(Ui.shows("The pack reads 50.0 V, which looks like a 14S battery, but Road is set up as 32S."))
        assertFalse(Ui.shows("Charge Road to"))
        Ui.tap("Close")

        // A fitting pack passes the goal, but the pack swapped before the confirm is caught at the tap.
        charger.packVolts = 120f
        Ui.settle(2000)
        Ui.tap("Daily")
        assertTrue(Ui.shows("Charge Road to 128.0 V at 5.0 A?"))
        charger.packVolts = 50f
        Ui.settle(2000)
        Ui.tap("Start")
        assertTrue(Ui.shows("Charging blocked"))
        assertTrue(Ui.shows("The pack reads 50.0 V"))
        Ui.settle(1000)
        assertFalse(charger.outputOn)
        assertEquals(0f, charger.setVolts)
        assertEquals(0f, charger.setAmps)
        Ui.tap("Close")
        assertTrue(Ui.shows("Pick a charge goal"))
    }
}
