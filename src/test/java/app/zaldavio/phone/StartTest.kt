package app.zaldavio.phone

import android.content.Intent
import app.zaldavio.stubs.StartApp.Companion.launchMain
import app.zaldavio.stubs.StartApp.Companion.settleReal
import app.zaldavio.stubs.Ui
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Skips a fresh install's entry wall, onboarding and first-open tutorial. */
internal fun skipWalls() {
    Ui.tap("Skip — use offline only")
    Ui.tap("Skip")
    settleReal(300)
    Ui.tap("Skip")
}

/** A fresh install launched with [intent], past the walls. */
internal fun pastWalls(intent: Intent = Intent()): MainActivity = launchMain(intent).also { skipWalls() }

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @After fun reset() = RideEngine.resetForTest()

    @Test
    fun freshInstallWalksTheWallsToTheRideTabOnce() {
        launchMain()
        assertTrue(Ui.shows("Skip — use offline only"))
        assertFalse(Ui.shows("KM/H"))
        Ui.tap("Skip — use offline only")
        assertTrue(Ui.shows("Get started"))
        Ui.tap("Skip")
        assertTrue(Ui.texts().containsAll(listOf("KM/H", "Ride", "Devices", "Rides", "Settings")))
        // The walls are answered once: the next launch opens on the ride tab.
        launchMain()
        assertTrue(Ui.shows("KM/H"))
        assertFalse(Ui.shows("Skip — use offline only") || Ui.shows("Get started"))
    }
}
