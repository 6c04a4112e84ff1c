/*
 * Runs a KingSong wheel stub and a hub stub bound to that same wheel, at different speeds (18 and
 * 30 km/h) so the HUD shows which link is feeding it. Picking the hub must close the wheel's
 * direct GATT link. When the hub goes silent, the direct link must come back and show 18 again.
 */
package app.zaldavio.phone

import app.zaldavio.stubs.AppLaunch
import app.zaldavio.stubs.KingSongWheel
import app.zaldavio.stubs.RigHub
import app.zaldavio.stubs.Ui
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", instrumentedPackages = ["app.zaldavio.phone"]) // the engine's clock follows the Robolectric clock
class HubArbitrationTest {
    @After fun close() = AppLaunch.close()

    @Test
    fun directLinkYieldsToTheHubAndTakesOverWhenTheHubFallsSilent() {
        val wheel = KingSongWheel().apply { speedKmh = 18.0; voltage = 113.0 }.apply { bringUp() }
        // The hub is bound to the wheel's own name and address, so both links describe one wheel.
        val hub = RigHub(speedKmh = 30.0, bound = wheel.name to wheel.address).apply { bringUp() }
        launchApp()
        pickDevice(wheel.name)
        assertTrue(Ui.shows("Live: data comes straight from your wheel."))

        pickDevice(hub.name)
        Ui.settle(3000)
        assertTrue(Ui.texts().toString(), Ui.shows("Your Lumpio has the wheel now") && wheel.gatt == null)
        Ui.tap("Ride")
        assertTrue(Ui.texts().contains("30"))

        hub.silent = true
        // 12 s of settled time with the hub silent; by then the test expects the wheel's gatt to
        // be open again.
        Ui.settle(12_000)
        assertTrue(Ui.texts().toString(), Ui.texts().contains("18") && wheel.gatt != null)
        Ui.tap("Devices")
        assertTrue(Ui.shows("Live: data comes straight from your wheel."))
    }
}
