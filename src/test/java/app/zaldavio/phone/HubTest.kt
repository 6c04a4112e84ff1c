/*
 * Drives the app against a hub stub. Telemetry must reach the ride HUD, Light and Hazard taps must
 * be written to RIG_WHEEL_CONTROL, a bound V12-HT must offer a DRL that is switched through the
 * hub, and a parked headlight rule must act through the hub.
 */
package app.zaldavio.phone

import app.zaldavio.core.LightAction
import app.zaldavio.core.LightAutomation
import app.zaldavio.core.LightStatusRule
import app.zaldavio.phone.settings.SettingsStore
import app.zaldavio.stubs.AppLaunch
import app.zaldavio.stubs.RigHub
import app.zaldavio.stubs.Ui
import app.zaldavio.transport.BleUuids
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", instrumentedPackages = ["app.zaldavio.phone"]) // the engine's clock follows the Robolectric clock
class HubTest {
    @After fun close() = AppLaunch.close()

    @Test
    fun hubDeliversTelemetryAndTakesHeadlightAndHazard() {
        val hub = RigHub(speedKmh = 30.0, voltage = 96.5, battery = 64, temperature = 41.0, current = 12.0, pwm = 35).apply { bringUp() }
        launchApp()
        pickDevice(hub.name)
        Ui.tap("Ride")
        val hud = Ui.texts()
        // Each stub value appears as the HUD renders it: 96.5 V, 41°C, 12 A, and the PWM as 35%.
        assertTrue(hud.toString(), hud.containsAll(listOf(hub.name, "30", "64%", "96.5 V", "41°C", "12 A", "35%")))
        assertFalse("no DRL for the KingSong behind the hub", "DRL" in hud)
        // Diagnostics name the characteristic that last notified (base or rich telemetry).
        assertTrue(RideEngine.get(application).rigDiagnostics.value.lastValueCharShortId in listOf("-0005", "-000f"))

        Ui.tap("Light")
        Ui.tap("Hazard")
        // Settling lets both writes reach the hub. By the envelope below, the first is counter 1,
        // function 0x01, value 1, and the second is counter 2, function 0x04, value 3. That same 3
        // is what the hub then reports as its turn.
        Ui.settle(1000)
        // Control envelope: version 2, counter (low byte first), function, value.
        assertEquals(listOf(listOf(2, 1, 0, 0x01, 1), listOf(2, 2, 0, 0x04, 3)),
            hub.unsignedWritesTo(BleUuids.RIG_WHEEL_CONTROL))
        // The hub reports the lit headlight and the hazard back in its frames.
        assertTrue(hub.headlightOn && hub.turn == 3)
    }

    @Test
    fun theHubOffersTheDrlOfAnInMotionWheel() {
        // With this bound wheel the DRL control shows, where the first test's hub offers none.
        val hub = RigHub(bound = "V12-HT" to "C0:11:22:33:44:66").apply { bringUp() }
        launchApp()
        pickDevice(hub.name)
        Ui.tap("Ride")
        Ui.tap("DRL")
        Ui.waitUntil("the DRL through the hub") { hub.drlOn }
    }

    @Test
    fun theParkedLightRuleActsThroughTheHub() {
        // Stored before launch, so the rule is already in force when the hub's first 0 km/h frames
        // arrive.
        SettingsStore(application).lightAutomation =
            LightAutomation(enabled = true, parked = LightStatusRule(headlight = LightAction.ON))
        val hub = RigHub(speedKmh = 0.0).apply { bringUp() }
        launchApp()
        pickDevice(hub.name)
        Ui.waitUntil("the parked rule's headlight") { hub.headlightOn }
    }
}
