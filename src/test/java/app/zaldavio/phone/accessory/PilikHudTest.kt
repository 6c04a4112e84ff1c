/*
 * Pairs the app with a PilikStub HUD from Settings → Ride setup and moves the brightness slider
 * through its semantics action. The stub records each config frame it is asked to apply. The test
 * expects exactly one frame: the starting one with brightness 40 and the display and mount flags
 * unchanged.
 */
package app.zaldavio.phone.accessory

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import app.zaldavio.phone.launchToRideTab
import app.zaldavio.stubs.AppLaunch
import app.zaldavio.stubs.PilikStub
import app.zaldavio.stubs.Ui
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the device list is lazy: its rows need real text layout
class PilikHudTest {
    @After fun close() = AppLaunch.close()

    @Test
    fun accessoryTakesABrightnessSetting() {
        // Battery shown at the top, duty gauge on the right: fields the brightness write must keep.
        val pilik = PilikStub(PilikStub.configFrame(brightness = 80, displayFlags = 0x07, mountFlags = 0x01)).apply { bringUp() }
        launchToRideTab()
        Ui.tap("Settings")
        Ui.tap("Ride setup")
        Ui.tap("Pilik HUD")
        Ui.tap("Scan for Pilik")
        Ui.tap("Pilik-HUD 3F2A")
        Ui.settle(1000)
        // The firmware version shows once the HUD link is up.
        assertTrue(Ui.shows("v0.12.3"))

        // The brightness slider is the first node with a progress range; SetProgress sets it to 40
        // as a drag would.
        val slider = Ui.nodes().first { SemanticsProperties.ProgressBarRangeInfo in it.config }
        slider.config[SemanticsActions.SetProgress].action!!(40f)
        Ui.settle(500)
        assertEquals(
            listOf(PilikStub.configFrame(brightness = 40, displayFlags = 0x07, mountFlags = 0x01).toList()),
            pilik.applied.map { it.toList() },
        )
    }
}
