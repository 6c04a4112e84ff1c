/*
 * Robolectric tests of the quick panel that a ride-tab card opens for an adopted Katas charger,
 * driven against a ChargerStub that keeps its set voltage, set current, output state and refused
 * frames for the asserts. openPanel is the shared setup and must run first in each test: it seeds
 * two wheel charge profiles, adopts the charger for "katas-rider", powers it up, starts charging
 * from the nearby card, goes back and taps the card by the charger's name. The tests then plan a
 * charge for the first profile, check what the stub received, stop it, and check that a pack that
 * doesn't fit the profile is refused, both when the plan is made and again when CHARGE is tapped.
 */
package app.zaldavio.phone.charger

import app.zaldavio.core.KatasAdoptionStore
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
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KatasQuickPanelTest {
    /**
     * Runs after every test, so each test launches its own app.
     */
    @After fun close() = AppLaunch.close()

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test method, so each test gets a fresh stub at 120 V
     * that it may change before openPanel.
     */
    private val charger = ChargerStub(packVolts = 120.0f)

    /** Our katas (adopted) near, connected through the charger-nearby card; its ride-tab card opens the panel. */
    private fun openPanel() {
        // Road (32 cells) is added first, and the panel plans for it; Trail is never charged here.
        WheelChargeProfileStore.get(app).apply { add("Road", 32); add("Trail", 20) }
        KatasAdoptionStore(KatasAdoptionPrefs(app)).adopt(charger.address, "katas-rider", charger.name)
        charger.bringUp()
        launchToRideTab()
        assertTrue(Ui.shows("Charger nearby"))
        Ui.tap("Start charging")
        Ui.settle(2000)
        Ui.tap("Back")
        // The card shows the pack voltage with one decimal, "120.0 V" by default and "50.0 V" in
        // the refusal test, so packVolts must be set before this runs.
        assertTrue(Ui.shows("%.1f V".format(charger.packVolts)))
        Ui.tap("HWCDQ-7A21")
    }

    @Test
    fun theHudCardOfAnAdoptedKatasOpensTheQuickPanelThatChargesTheFirstWheelAndStops() {
        openPanel()
        // Skips to the panel title and takes the next three texts, so this also checks their
        // order: title, charger name, voltage.
        assertEquals(listOf("Katas charger", "HWCDQ-7A21", "120.0 V"), Ui.texts().dropWhile { it != "Katas charger" }.take(3))
        Ui.tap("Daily")
        // The first profile is planned: 32S to its daily 4.0 V a cell.
        assertTrue(Ui.shows("Charge Road to 128.0 V at 5.0 A?"))
        // The planned figure is derived as 32 cells × 4.0 V = 128.0 V, while the pack at 120 V
        // sits at 3.75 V a cell.
        Ui.tap("CHARGE")
        Ui.settle(2000)
        // The stub refuses set and output frames until a handshake with the right password
        // arrives, so these values also show the app authenticated.
        assertTrue(charger.outputOn)
        assertEquals(128.0f, charger.setVolts)
        assertEquals(5.0f, charger.setAmps)
        // The panel closes once charging starts, so the card is tapped again to reopen it.
        assertFalse(Ui.shows("Katas charger"))

        Ui.tap("HWCDQ-7A21")
        assertTrue(Ui.shows("Charging"))
        Ui.tap("Stop charging")
        Ui.settle(1000)
        assertFalse(charger.outputOn)
        assertTrue(Ui.shows("Charge to"))
        // ByteArray equality is by identity, so each refused frame is turned into a List<Byte> to
        // compare by content; the list must be empty.
        assertEquals(emptyList<List<Byte>>(), charger.refused.map { it.toList() })
    }

    @Test
    fun thePanelRefusesAGoalAndAChargeForAPackThatDoesNotFitTheFirstWheel() {
        // Set before openPanel because openPanel checks the card's voltage text against packVolts.
        charger.packVolts = 50f
        openPanel()
        Ui.tap("Daily")
        assertTrue(Ui.shows("The pack reads 50.0 V, which looks like a 14S battery, but Road is set up as 32S."))
        assertFalse(Ui.shows("CHARGE"))
        Ui.tap("OK")
        assertTrue(Ui.shows("Charge to"))

        // The goal passes with the right pack, but the pack swapped before CHARGE is refused at the tap.
        charger.packVolts = 120f
        // Gives the app time to read the plugged-in 120 V pack before the goal is tried again.
        Ui.settle(2000)
        Ui.tap("Daily")
        assertTrue(Ui.shows("Charge Road to 128.0 V"))
        // The pack is swapped after the plan is shown, so only the check made at the CHARGE tap
        // can catch it.
        charger.packVolts = 50f
        Ui.settle(2000)
        Ui.tap("CHARGE")
        Ui.settle(1000)
        assertTrue(Ui.shows("The pack reads 50.0 V"))
        assertFalse(charger.outputOn)
        // A set voltage still at 0 shows that no set-voltage command reached the charger.
        assertEquals(0f, charger.setVolts)
    }
}
