/*
 * Walks the app's screens from the bottom bar, from the ride tab's own chip and top bar, and
 * through Settings into Charge and the charger check. On each screen it checks a marker text, and
 * it checks that system Back steps back one screen and, from the ride tab, finishes the activity.
 */
package app.zaldavio.phone

import androidx.compose.ui.semantics.SemanticsActions
import app.zaldavio.stubs.AppLaunch
import app.zaldavio.stubs.Ui
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    @After fun close() = AppLaunch.close()

    private lateinit var activity: MainActivity

    private fun back() {
        // Goes through the dispatcher, as the system Back key does, so the screens' registered
        // back callbacks run.
        activity.onBackPressedDispatcher.onBackPressed()
        Ui.settle(500)
    }

    /** Taps the bottom bar's item: the last node labelled [label] (the ride tab's top bar comes first). */
    private fun tapTab(label: String) {
        // Invokes the click action of the last matching node directly, because the same label also
        // matches the ride tab's top bar.
        Ui.nodes().last(labelled(label)).config[SemanticsActions.OnClick].action!!()
        Ui.settle(500)
    }

    /** Asserts [marker] shows, after skipping the tutorial a screen's first view brings. */
    private fun assertOn(marker: String) {
        // A tutorial is taken to be up when "Next" shows; Skip dismisses it before the marker
        // check.
        if (Ui.shows("Next")) Ui.tap("Skip")
        assertTrue("$marker not in ${Ui.texts()}", Ui.shows(marker))
    }

    @Test
    fun eachTabOpensFromTheBarAndTheHudAndBackReturnsToTheRideTab() {
        activity = pastWalls()
        val ride = "KM/H"
        val devices = "Nearby hubs and wheels"
        val rides = "No rides yet"
        val settings = "Ride setup"
        for ((tab, marker) in listOf("Devices" to devices, "Rides" to rides, "Settings" to settings)) {
            tapTab(tab)
            assertOn(marker)
            back()
            assertOn(ride)
        }
        tapTab("Rides")
        tapTab("Ride")
        assertOn(ride)
        // The ride tab's own ways out: the link chip, the top bar's Rides and Settings.
        for ((label, marker) in listOf("No wheel" to devices, "Rides" to rides, "Settings" to settings)) {
            Ui.tap(label)
            assertOn(marker)
            back()
            assertOn(ride)
        }
        // Back from the ride tab leaves the app.
        back()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun chargeAndTheKatasCheckOpenFromSettingsAndBackStepsOut() {
        activity = pastWalls()
        tapTab("Settings")
        // Dismisses the tutorial that the Settings tab opens with.
        Ui.tap("Skip")
        Ui.tap("Charging")
        Ui.tap("Charge")
        assertOn("Stay with your wheel while it charges")
        Ui.tap("More")
        Ui.tap("Check for update")
        assertOn("Verify charger")
        back()
        assertOn("Stay with your wheel while it charges")
        // The in-screen Back button leaves Charge just as system Back does a few lines below.
        Ui.tap("Back")
        assertOn("Ride setup")
        Ui.tap("Charge")
        back()
        assertOn("Ride setup")
        back()
        assertOn("KM/H")
    }
}
