package app.zaldavio.phone

import app.zaldavio.core.EffectTxnOp
import app.zaldavio.core.LightingLink
import app.zaldavio.core.MotionState
import app.zaldavio.stubs.Ui
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LightPreviewJoinTest {
    @After fun tearDown() = RideEngine.resetForTest()

    @Test
    fun aKeptPreviewStaysAfterTheKeepAliveStops() {
        RideEngine.resetForTest()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        Ui.settle(500)
        Ui.tap("Skip — use offline only")
        Ui.settle(3000)
        Ui.tap("Skip")
        val hub = FakeWheelSession(LightingLink(effectTxnSupported = true))
        val engine = RideEngine.get(RuntimeEnvironment.getApplication())
        engine.attachHubForTest(hub, "Lumpio", "AA:BB:CC:DD:EE:01")
        hub.telemetry.value = FakeWheelSession.frame(MotionState.PARKED, 0.0, headlightOn = false)
        engine.ingestFrameForTest(hub.telemetry.value!!)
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
    }
}
