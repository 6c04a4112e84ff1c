package app.zaldavio.phone

import app.zaldavio.stubs.Ui
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
class StartTest {
    @Test
    fun freshInstallWalksTheWallsToTheRideTab() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Ui.settle(500)
        println(Ui.texts())
        Ui.tap("Skip — use offline only")
        Ui.settle(3000)
        println(Ui.texts())
        Ui.tap("Skip")
        Ui.settle(1000)
        println(Ui.texts())
        Ui.screenshot(activity, File("/tmp/start.png"))
        assertTrue(Ui.shows("Ride"))
    }
}
