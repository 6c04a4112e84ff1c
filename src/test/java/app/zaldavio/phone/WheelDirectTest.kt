package app.zaldavio.phone

import app.zaldavio.stubs.AppLaunch
import app.zaldavio.stubs.BegodeWheel
import app.zaldavio.stubs.InMotionV2Wheel
import app.zaldavio.stubs.KingSongWheel
import app.zaldavio.stubs.Ui
import app.zaldavio.stubs.VeteranWheel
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
class WheelDirectTest {
    @After fun close() = AppLaunch.close()

    /** Each brand's wheel, found by a scan in the Devices tab and picked there: its values on the HUD, then a recorded ride. */
    @Test
    fun eachBrandsWheelShowsOnTheHudAndRecordsARide() {
        val wheels = listOf(
            InMotionV2Wheel().apply { voltage = 84.0; battery = 80 } to listOf("80%", "84.0 V"),
            BegodeWheel().apply { voltage = 100.8 } to listOf("100.8 V"),
            KingSongWheel().apply { voltage = 113.0 } to listOf("64%", "113.0 V"),
            VeteranWheel().apply { voltage = 113.0 } to listOf("52%", "113.0 V"),
        )
        wheels.forEach { (w, _) -> w.apply { speedKmh = 25.0; temperature = 34.0; current = 5.0 }.bringUp() }
        launchApp()
        wheels.forEachIndexed { i, (wheel, values) ->
            pickDevice(wheel.name)
            Ui.tap("Ride")
            val hud = Ui.texts()
            assertTrue(hud.toString(), hud.containsAll(listOf(wheel.name, "25", "KM/H", "34°C", "5 A") + values))

            Ui.settle(8000) // riding at 25 km/h
            Ui.tap("Devices")
            Ui.tap("Disconnect")
            Ui.tap("Rides")
            val saved = if (i == 0) "1 ride recorded" else "${i + 1} rides recorded"
            Ui.find(saved)
            assertTrue(wheel.name + ": " + Ui.texts(), Ui.shows("25 km/h"))
        }
    }

    /** The InMotion's battery packs answer the app's polls in MTU-sized pieces: Settings shows them. */
    @Test
    fun theInMotionsBatteryPacksShowInSettings() {
        val wheel = InMotionV2Wheel().apply { voltage = 84.0; battery = 80; bringUp() }
        launchApp()
        pickDevice(wheel.name)
        Ui.tap("Settings")
        openSetting("Ride setup", "Pack voltages, cells and temperatures")
        Ui.waitUntil("the first pack") { Ui.shows("Pack 1") }
        assertTrue(Ui.texts().toString(), Ui.texts().containsAll(listOf("84.0 V", "80%", "4000 / 5000 mAh")))
    }

    /** A light tap on the next wheel starts from that wheel's own (unknown, off) state, not the last one's. */
    @Test
    fun theLightStateOfOneWheelDoesNotCarryOverToTheNext() {
        val begode = BegodeWheel().apply { bringUp() }
        val kingSong = KingSongWheel().apply { bringUp() }
        launchApp()
        pickDevice(begode.name)
        Ui.tap("Ride")
        Ui.tap("Light")
        Ui.waitUntil("the Begode's headlight") { begode.headlightOn }
        Ui.tap("Devices")
        Ui.tap("Disconnect")
        pickDevice(kingSong.name)
        Ui.tap("Ride")
        Ui.tap("Light")
        Ui.waitUntil("the KingSong's headlight") { kingSong.headlightOn }
    }
}
