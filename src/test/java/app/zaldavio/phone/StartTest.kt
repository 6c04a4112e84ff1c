/*
 * Walks a fresh launch through two start screens: the offline skip, then onboarding's Skip, after
 * which the ride tab and the tab labels show. A second AppLaunch.launch opens straight on the ride
 * tab, so both answers persist across launches.
 */
package app.zaldavio.phone

import app.zaldavio.stubs.AppLaunch
import app.zaldavio.stubs.Ui
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @After fun close() = AppLaunch.close()

    @Test
    fun freshInstallWalksTheWallsToTheRideTabOnce() {
        AppLaunch.launch()
        assertTrue(Ui.shows("Skip — use offline only"))
        assertFalse(Ui.shows("KM/H"))
        Ui.tap("Skip — use offline only")
        assertTrue(Ui.shows("Get started"))
        Ui.tap("Skip")
        assertTrue(Ui.texts().containsAll(listOf("KM/H", "Ride", "Devices", "Rides", "Settings")))
        // The walls are answered once: the next launch opens on the ride tab.
        AppLaunch.launch()
        assertTrue(Ui.shows("KM/H"))
        assertFalse(Ui.shows("Skip — use offline only") || Ui.shows("Get started"))
    }
}
