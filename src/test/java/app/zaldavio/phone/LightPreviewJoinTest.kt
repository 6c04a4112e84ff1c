package app.zaldavio.phone

import app.zaldavio.core.EffectTxnOp
import app.zaldavio.core.LightingLink
import app.zaldavio.core.MotionState
import app.zaldavio.stubs.AppLaunch
import app.zaldavio.stubs.Ui
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class LightPreviewJoinTest {
    @After fun tearDown() = AppLaunch.close()

    @Test
    fun aKeptPreviewStaysAfterTheKeepAliveStopsAndShowsAsApplied() {
        val activity = launchApp()
        val hub = FakeWheelSession(lighting = LightingLink(effectTxnSupported = true)).attach()
        hub.frame(wheelFrame(0.0, motion = MotionState.PARKED, headlightOn = false))
        Ui.settle(1000)

        Ui.tap("Lights")
        Ui.tap("Configure")
        Ui.settle(1000)
        Ui.tap("Reactive")
        Ui.tap("Rainbow") // preview, kept alive every second
        Ui.settle(2500)
        Ui.tap("Rainbow") // a second tap keeps the look
        Ui.tap("Back")
        Ui.settle(3000)

        // {version, op, txn, …}: previews of one transaction, then its commit, and nothing after it.
        val ops = hub.effectTxns.map { it[1].toInt() to it[2].toInt() }
        val txn = ops.first().second
        assertEquals(EffectTxnOp.PREVIEW.raw, ops.first().first)
        assertEquals(EffectTxnOp.COMMIT.raw to txn, ops.last())
        assertEquals(listOf(EffectTxnOp.PREVIEW.raw to txn), ops.dropLast(1).distinct())

        // Back on the grid, the kept effect's tile is marked as the applied one.
        if (!Ui.shows("Configure")) Ui.tap("Lights")
        Ui.tap("Configure")
        Ui.settle(1000)
        // A point on the tile's own fill, beside its icon.
        fun tileFill(label: String) = Ui.find(label).boundsInWindow.let {
            Ui.draw(activity).getPixel(it.left.toInt() + 12, it.center.y.toInt())
        }
        assertNotEquals(tileFill("Cruise"), tileFill("Rainbow"))
    }
}
