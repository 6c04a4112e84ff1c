/*
 * Robolectric test of the Katas settings screens for a signed-in rider, against a ChargerStub that
 * applies AT+NAME renames only after a good handshake and logs every write. The rider adopts the
 * scanned charger under their login, then renames it from Charge → More → Configuration. Each step
 * is checked three ways: the name the stub received, the text on screen, and what a fresh
 * KatasAdoptionStore reads back from its prefs.
 */
package app.zaldavio.phone.ui

import app.zaldavio.core.KatasAdoptionStore
import app.zaldavio.phone.StandIn
import app.zaldavio.phone.application
import app.zaldavio.phone.openSetting
import app.zaldavio.phone.charger.KatasAdoptionPrefs
import app.zaldavio.stubs.ChargerStub
import app.zaldavio.stubs.Ui
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The Katas screens of Settings for a signed-in rider ("rider" at the stand-in server). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsDeviceKatasTest {
    /**
     * One server per test instance, closed after the test.
     */
    private val server = StandIn.serve()

    @After
    fun down() = StandIn.close(server)

    /** The names the charger was given over the air, oldest first. */
    private fun ChargerStub.namesSent() =
        writesTo(ChargerStub.WRITE_CHAR).map { String(it, Charsets.UTF_8) }.filter { it.startsWith("AT+NAME") }

    @Test
    fun aChargerIsAdoptedUnderTheRidersLoginThenRenamed() {
        // Brought up before launch so the Scan below can find it.
        val charger = ChargerStub(packVolts = 120f).apply { bringUp() }
        StandIn.launchSignedIn(server)
        openSetting("Charging", "Adopt, rename or lend your charger")
        Ui.tap("Scan")
        Ui.find(charger.name)
        Ui.tap("Connect")
        Ui.find("Connected to ${charger.name}")
        // The button names the rider's login once the stored session is restored.
        Ui.tap("Adopt as katas-rider")
        // renamedTo changes only on an AT+NAME write after a valid handshake, so this also shows
        // the app authenticated first.
        Ui.waitUntil("the name on air") { charger.renamedTo == "katas-rider" }
        // The screen keeps the name the charger had before adoption.
        assertTrue(Ui.shows("Previously named ${charger.name}"))
        // A new store over new prefs, so this reads what was persisted; single() fails if the
        // charger was adopted twice.
        KatasAdoptionStore(KatasAdoptionPrefs(application)).adopted.value.single().let {
            assertEquals(charger.address to "katas-rider", it.deviceId to it.name)
            assertEquals(charger.name, it.originalName)
        }

        // Charge → More → Configuration renames the connected charger.
        Ui.tap("Back")
        openSetting("Charging", "Charge your wheel with the Katas")
        Ui.tap("More")
        Ui.tap("Configuration")
        Ui.type("Charger name", "katas-garage")
        Ui.tap("Save name")
        Ui.waitUntil("the new name on air") { charger.renamedTo == "katas-garage" }
        // Exactly two rename writes, oldest first: the adoption and the rename, with no repeats.
        assertEquals(listOf("AT+NAMEkatas-rider", "AT+NAMEkatas-garage"), charger.namesSent())
        // The rename updates the stored name but keeps the original name taken at adoption.
        KatasAdoptionStore(KatasAdoptionPrefs(application)).adopted.value.single().let {
            assertEquals("katas-garage", it.name)
            assertEquals(charger.name, it.originalName)
        }
    }
}
