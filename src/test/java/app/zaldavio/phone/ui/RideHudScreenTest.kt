/*
 * Robolectric tests of the ride HUD, fed by a FakeWheelSession that takes wheel frames and records
 * in sent each command the app sends. The first test renders one frame and checks speed, battery,
 * voltage and the alarm banner. The second taps, swipes and holds the speed ring and matches the
 * gestures to the recorded commands in order. The third shows that values, alarms and controls
 * stay off until the link is READY, and that they disappear again once frames stop arriving.
 */
package app.zaldavio.phone.ui

import app.zaldavio.phone.FakeWheelSession
import app.zaldavio.phone.launchApp
import app.zaldavio.phone.wheelFrame
import app.zaldavio.stubs.AppLaunch
import app.zaldavio.stubs.Ui
import app.zaldavio.transport.GattState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RideHudScreenTest {
    @After
    fun close() = AppLaunch.close()

    @Test
    fun showsSpeedBatteryAndAlarmsOfTelemetry() {
        launchApp()
        val hub = FakeWheelSession().attach()
        hub.frame(wheelFrame(42.4, battery = 15, pwm = 92.0))
        Ui.settle(100)
        // Matches a whole text element, so 42.4 km/h must show as "42".
        assertTrue(Ui.texts().contains("42"))
        assertTrue(Ui.shows("15%"))
        assertTrue(Ui.shows("84.2 V"))
        // The worst alarm leads the banner; the others are listed under it.
        assertTrue(Ui.shows("PWM HIGH 92%"))
        assertTrue(Ui.shows("Also: OVERSPEED, LOW BATTERY"))
    }

    @Test
    fun gesturesOnTheSpeedRingReachTheHub() {
        launchApp()
        val hub = FakeWheelSession().attach()
        hub.frame(wheelFrame(20.0))
        Ui.settle(100)
        val ring = Ui.find("KM/H")
        // Each tap is held 16 ms and followed by 16 ms of settling, which keeps a burst of n taps
        // close together on the ring.
        fun taps(n: Int) = repeat(n) { Ui.touch(ring, holdMs = 16); Ui.settle(16) }

        taps(3)
        // Waits for the command rather than asserting at once, since the gesture resolves only
        // after the burst ends.
        Ui.waitUntil("the triple tap") { hub.sent.isNotEmpty() }
        Ui.settle(50)
        assertTrue(Ui.shows("DRL on"))
        taps(4)
        // sent is cumulative, so a size of 2 means the quadruple tap added exactly one command.
        Ui.waitUntil("the quadruple tap") { hub.sent.size == 2 }
        Ui.settle(50)
        assertTrue(Ui.shows("Headlight on"))
        // Two taps are no gesture.
        taps(2)
        // Waits in real time so that two taps could have fired something; the full list checked
        // below proves that they didn't.
        Ui.settleReal(500)
        Ui.swipe(ring, -100f, 0f)
        Ui.settle(50)
        assertTrue(Ui.shows("← Left signal"))
        // The same swipe again cancels the signal.
        Ui.swipe(ring, -100f, 0f)
        Ui.settle(50)
        assertTrue(Ui.shows("Signals off"))
        // Four commands in this order: the two taps and the two swipes added nothing else.
        assertEquals(listOf("drl true", "headlight true", "turn LEFT", "turn NONE"), hub.sent)

        // Holding horns at once and repeats; letting go stops it.
        hub.sent.clear()
        // The block runs while the ring is held down, so the first horn must be sent during the
        // hold.
        Ui.touch(ring) {
            Ui.waitUntil("the horn") { hub.sent.isNotEmpty() }
            Ui.settle(100)
            assertEquals(listOf("horn"), hub.sent)
        }
        val horns = hub.sent.size
        Ui.settleReal(900)
        // After release the count stays put for 900 ms of real time and every entry is still
        // "horn", so the repeats stopped when the touch ended.
        assertEquals(List(horns) { "horn" }, hub.sent)
    }

    @Test
    fun valuesAlarmsAndControlsWaitForALiveLink() {
        launchApp()
        // The link starts as CONNECTING, so the frame below must not reach the screen.
        val hub = FakeWheelSession(link = GattState.CONNECTING).attach()
        hub.frame(wheelFrame(42.4, battery = 15))
        Ui.settle(100)
        assertFalse(Ui.texts().contains("42"))
        assertFalse(Ui.shows("LOW BATTERY"))
        // Controls show but are off until the hub link is up.
        Ui.touch(Ui.find("Horn"))
        Ui.touch(Ui.find("Light"))
        Ui.settle(100)
        assertEquals(emptyList<String>(), hub.sent)

        // A second frame is sent after the link is READY, because the first one arrived while the
        // link wasn't live.
        hub.gattState.value = GattState.READY
        hub.frame(wheelFrame(42.4, battery = 15))
        Ui.settle(100)
        assertTrue(Ui.texts().contains("42"))
        assertTrue(Ui.shows("LOW BATTERY"))
        // A wheel that stops sending goes stale after the freshness window: values and alarms go.
        Thread.sleep(1700)
        Ui.settle(1700)
        assertFalse(Ui.texts().contains("42"))
        assertFalse(Ui.shows("LOW BATTERY"))
    }
}
