package app.zaldavio.phone

import app.zaldavio.stubs.AppLaunch
import app.zaldavio.stubs.Ui
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TutorialTest {
    @After fun close() = AppLaunch.close()

    /** The screen's pixel at the centre of what shows [label]. */
    private fun pixelAt(activity: MainActivity, label: String): Int {
        val c = Ui.find(label).boundsInWindow.center
        return Ui.draw(activity).getPixel(c.x.toInt(), c.y.toInt())
    }

    @Test
    fun firstOpenTutorialSpotlightsItsAnchorAndSkipEndsTheTour() {
        val activity = AppLaunch.launch().get()
        skipEntryWallAndOnboarding()
        // The first-open tour comes first, ahead of the ride tab's own tutorials.
        assertTrue(Ui.shows("Welcome to Zaldavio! Here's a quick tour"))
        Ui.tap("Next")
        assertTrue(Ui.shows("This shows your wheel's connection"))
        // The scrim darkens the screen but for a hole over the step's anchor, the link chip.
        val chipLit = pixelAt(activity, "No wheel")
        val gearDimmed = pixelAt(activity, "Settings")
        Ui.tap("Skip")
        assertFalse(Ui.shows("Next"))
        assertEquals(chipLit, pixelAt(activity, "No wheel"))
        assertNotEquals(gearDimmed, pixelAt(activity, "Settings"))
        // Skip ends the whole tour, the ride tab's queued tutorials too, for good.
        Ui.settle(1000)
        assertFalse(Ui.shows("Skip"))
        AppLaunch.launch()
        assertFalse(Ui.shows("Skip"))
    }

    @Test
    fun theLastStepShowsTheTutorialsClosingLine() {
        AppLaunch.launch()
        skipEntryWallAndOnboarding()
        repeat(3) {
            assertFalse(Ui.shows("You're ready. Have a good ride!"))
            Ui.tap("Next")
        }
        assertTrue(Ui.shows("You can replay this tour any time from Settings."))
        assertTrue(Ui.shows("You're ready. Have a good ride!"))
    }
}
