package app.zaldavio.phone.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import app.zaldavio.core.RelayConsent
import app.zaldavio.phone.RelayConsentStore
import app.zaldavio.phone.application
import app.zaldavio.phone.click
import app.zaldavio.phone.launchApp
import app.zaldavio.phone.openSetting
import app.zaldavio.phone.pickDevice
import app.zaldavio.phone.switchAfter
import app.zaldavio.stubs.AppLaunch
import app.zaldavio.stubs.RigHub
import app.zaldavio.stubs.Ui
import app.zaldavio.transport.BleUuids
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", instrumentedPackages = ["app.zaldavio.phone"]) // the engine's clock follows the Robolectric clock
class SettingsDeviceScreensTest {
    @After
    fun close() = AppLaunch.close()

    /** The app on a live link to [hub] (picked from the Devices scan), then Settings → Ride setup. */
    private fun rideSetupOn(hub: RigHub) {
        launchApp()
        pickDevice(hub.name)
        Ui.tap("Settings")
        openSetting("Ride setup", "Wheel, Lumpio and how rides are recorded")
    }

    private fun RigHub.controlWrites() = unsignedWritesTo(BleUuids.RIG_WHEEL_CONTROL)

    @Test
    fun passengerModeKeepsTheWheelControlsFromTheHub() {
        val hub = RigHub(speedKmh = 12.0).apply { bringUp() }
        rideSetupOn(hub)
        click(switchAfter("Passenger mode"))
        assertTrue(Ui.shows("Passenger mode is on. Lights and horn stay with the owner."))
        // Entering passenger mode cancels the turn signal: version 2, counter 1, TURN, none.
        Ui.waitUntil("the turn cancel") { hub.controlWrites().isNotEmpty() }
        assertEquals(listOf(listOf(2, 1, 0, 0x04, 0)), hub.controlWrites())

        Ui.tap("Back")
        Ui.tap("Ride")
        Ui.tap("Light")
        Ui.tap("Horn")
        // Back as the owner, the next light press is the hub's next control (counter 2): the two
        // presses as a passenger never went out.
        Ui.tap("Settings")
        Ui.tap("Wheel, Lumpio and how rides are recorded")
        click(switchAfter("Passenger mode"))
        Ui.tap("Back")
        Ui.tap("Ride")
        Ui.tap("Light")
        Ui.waitUntil("the owner's light press") { hub.controlWrites().size == 2 }
        assertEquals(listOf(listOf(2, 1, 0, 0x04, 0), listOf(2, 2, 0, 0x01, 1)), hub.controlWrites())
        assertEquals(0, hub.horns)
    }

    @Test
    fun aWheelIsBoundOnTheHubAndForgotten() {
        val patton = "Patton" to "C0:11:22:33:44:66"
        val hub = RigHub(bound = null, nearby = listOf("KS-S22" to "C0:11:22:33:44:55", patton)).apply { bringUp() }
        rideSetupOn(hub)
        // "Your Lumpio" lists the connected hub.
        assertTrue(Ui.texts().toString(), Ui.shows(hub.name) && !Ui.shows("No Lumpio paired yet."))
        assertTrue(Ui.shows("No wheel linked yet."))

        Ui.tap("Scan for wheels")
        Ui.waitUntil("the hub's candidates") { Ui.shows("C0:11:22:33:44:55") && Ui.shows("C0:11:22:33:44:66") }
        Ui.tap("Patton")
        Ui.waitUntil("the bound wheel") { Ui.shows("Your Lumpio connects to this wheel.") }
        // SELECT: version 1, the wheel's address, address type 0.
        assertEquals(listOf(listOf(1, 0xC0, 0x11, 0x22, 0x33, 0x44, 0x66, 0)),
            hub.unsignedWritesTo(BleUuids.RIG_WHEEL_SELECT))
        assertEquals(patton, hub.bound)
        assertFalse(Ui.shows("No wheel linked yet."))

        // A hub that keeps its wheel: the screen says so and still shows the wheel.
        hub.keepsWheel = true
        Ui.tap("Forget wheel")
        Ui.waitUntil("the refusal") { Ui.shows("The Lumpio didn't forget the wheel. Try again.") }
        assertTrue(Ui.shows("Your Lumpio connects to this wheel."))
        hub.keepsWheel = false
        Ui.tap("Forget wheel")
        Ui.waitUntil("the forgotten wheel") { Ui.shows("No wheel linked yet.") }
        assertNull(hub.bound)
        assertFalse(Ui.shows("The Lumpio didn't forget the wheel."))
    }

    @Test
    fun relayConsentIsStoredAndKeptWhenTheScreenReopens() {
        launchApp()
        Ui.tap("Settings")
        openSetting("Account", "Share your heart rate, only if you opt in")
        assertEquals(ToggleableState.Off, switchAfter("Relay my heart rate").config[SemanticsProperties.ToggleableState])
        click(switchAfter("Relay my heart rate"))
        assertEquals(RelayConsent.Consent.GRANTED, RelayConsentStore(application).consent)
        assertTrue(Ui.shows("You're opted in."))

        Ui.tap("Back")
        Ui.tap("Share your heart rate, only if you opt in")
        assertEquals(ToggleableState.On, switchAfter("Relay my heart rate").config[SemanticsProperties.ToggleableState])
        // Switching off is a decision too: it is stored as declined.
        click(switchAfter("Relay my heart rate"))
        assertEquals(RelayConsent.Consent.DECLINED, RelayConsentStore(application).consent)
    }
}
