/*
 * Checks that a heart-rate strap stub's readings reach the UI. After the strap is picked in
 * Settings its bpm shows there, and a later change to the stub's bpm shows on the Ride tab's HUD.
 */
package app.zaldavio.phone

import app.zaldavio.stubs.AppLaunch
import app.zaldavio.stubs.HeartRateStrapStub
import app.zaldavio.stubs.Ui
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HrStrapTest {
    @After fun close() = AppLaunch.close()

    @Test
    fun strapBpmReachesTheRideHud() {
        val strap = HeartRateStrapStub(bpm = 142).apply { bringUp() }
        launchToRideTab()
        Ui.tap("Settings")
        Ui.tap("Account")
        Ui.tap("Heart-rate strap")
        Ui.tap("Scan for straps")
        Ui.tap("HRM-Dual:4C1F")
        Ui.settle(2000)
        assertTrue(Ui.shows("142 bpm"))

        Ui.tap("Ride")
        // Changed after pairing, so the HUD has to follow live readings and not just the first
        // one.
        strap.bpm = 151
        Ui.settle(1500)
        val hud = Ui.texts()
        assertTrue(hud.toString(), hud.containsAll(listOf("♥", "151", "bpm")))
    }
}
