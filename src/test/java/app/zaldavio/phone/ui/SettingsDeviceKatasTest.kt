package app.zaldavio.phone.ui

import app.zaldavio.core.KatasAdoptionStore
import app.zaldavio.phone.StandIn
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
import org.robolectric.shadows.ShadowChoreographer

/** The Katas screens of Settings for a signed-in rider ("rider" at the stand-in server). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsDeviceKatasTest {
    private val server = StandIn.serve()

    @After
    fun down() {
        StandIn.close(server)
        closeApp()
    }

    private fun open(section: String, row: String) {
        if (!Ui.shows(row)) Ui.tap(section)
        Ui.tap(row)
    }

    /** The names the charger was given over the air, oldest first. */
    private fun ChargerStub.namesSent() =
        writesTo(ChargerStub.WRITE_CHAR).map { String(it, Charsets.UTF_8) }.filter { it.startsWith("AT+NAME") }

    @Test
    fun aChargerIsAdoptedUnderTheRidersLoginThenRenamed() {
        val charger = ChargerStub(packVolts = 120f).apply { bringUp() }
        // One frame per frame interval, so the overflow menu's popup lets the looper idle.
        ShadowChoreographer.setPaused(true)
        StandIn.launchSignedIn(server)
        open("Charging", "Adopt, rename or lend your charger")
        Ui.tap("Scan")
        StandIn.waitFor(charger.name)
        Ui.tap("Connect")
        StandIn.waitFor("Connected to ${charger.name}")
        // The button names the rider's login once the stored session is restored.
        StandIn.waitFor("Adopt as katas-rider")
        Ui.tap("Adopt as katas-rider")
        waitFor("the name on air") { charger.renamedTo == "katas-rider" }
        assertTrue(Ui.shows("Previously named ${charger.name}"))
        KatasAdoptionStore(KatasAdoptionPrefs(application)).adopted.value.single().let {
            assertEquals(charger.address to "katas-rider", it.deviceId to it.name)
            assertEquals(charger.name, it.originalName)
        }

        // Charge → More → Configuration renames the connected charger.
        Ui.tap("Back")
        open("Charging", "Charge your wheel with the Katas")
        Ui.tap("More")
        Ui.tap("Configuration")
        Ui.type("Charger name", "katas-garage")
        Ui.tap("Save name")
        waitFor("the new name on air") { charger.renamedTo == "katas-garage" }
        assertEquals(listOf("AT+NAMEkatas-rider", "AT+NAMEkatas-garage"), charger.namesSent())
        KatasAdoptionStore(KatasAdoptionPrefs(application)).adopted.value.single().let {
            assertEquals("katas-garage", it.name)
            assertEquals(charger.name, it.originalName)
        }
    }
}
