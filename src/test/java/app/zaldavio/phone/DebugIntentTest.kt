/*
 * Exercises the app's debug intents, each an action under "app.zaldavio.phone.". AppLaunch either
 * launches with one or delivers one later through newIntent to a running controller. Each test
 * checks the result where it lands: text shown by Ui, notifications held by the shadow
 * NotificationManager, or packs in WheelChargeProfileStore. The last test clears FLAG_DEBUGGABLE
 * and checks that no action leaves any trace.
 */
package app.zaldavio.phone

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import app.zaldavio.phone.charger.WheelChargeProfileStore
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DebugIntentTest {
    @After fun close() = AppLaunch.close()

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The action is the package prefix plus the name, e.g. debug("DEBUG_SEED_RIDE") has action
     * "app.zaldavio.phone.DEBUG_SEED_RIDE". No component is set.
     */
    private fun debug(action: String) = Intent("app.zaldavio.phone.$action")
    private val notifications get() = app.getSystemService(NotificationManager::class.java)!!
    /**
     * Renders each posted notification as "title / text" so tests can compare them as strings. A
     * missing title renders as "null".
     */
    private fun notes(): List<String> =
        shadowOf(notifications).allNotifications.map {
            "${it.extras.getString(Notification.EXTRA_TITLE)} / ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}"
        }
    /**
     * Takes the speed to be the text node just before the "KM/H" label.
     */
    private fun speed(): String = Ui.texts().let { it[it.indexOf("KM/H") - 1] }

    @Test
    fun seedRideFeedsAMockRideAlsoWhenItArrivesWhileUp() {
        val controller = AppLaunch.launch()
        skipWalls()
        assertTrue(Ui.shows("No wheel"))
        // The seed arrives while the activity is already up, so it goes through the new-intent
        // path rather than the launch intent.
        AppLaunch.newIntent(controller, debug("DEBUG_SEED_RIDE"))
        assertTrue(Ui.shows("Mock Lynx (demo)"))
        val first = speed()
        // Reads the speed again 2.5 s of real time later: a mock ride keeps feeding frames, so the
        // value must have moved.
        Ui.settleReal(2500)
        assertNotEquals(first, speed())
    }

    @Test
    fun screenshotDemoFreezesADemoFrameWithNoTourOverIt() {
        AppLaunch.launch(debug("DEBUG_SCREENSHOT_DEMO"))
        skipEntryWallAndOnboarding()
        Ui.settleReal(300)
        assertFalse(Ui.shows("Welcome to Zaldavio!"))
        // The frozen demo frame shows fixed values: 28, 67% and 118.4 V.
        assertTrue(Ui.texts().containsAll(listOf("Mock Lynx (demo)", "28", "67%", "118.4 V")))
        Ui.settleReal(2500)
        // Still 28 after 2.5 s: the frame stays frozen, unlike the seeded ride above.
        assertEquals("28", speed())
    }

    @Test
    fun seedKatasPackAddsOneClampedPack() {
        val store = WheelChargeProfileStore.get(app)
        // Seeding with 80 cells and then 10 cells leaves exactly one pack, named as seeded, with
        // 60 cells.
        val controller = AppLaunch.launch(debug("DEBUG_SEED_KATAS_PACK").putExtra("cells", 80))
        AppLaunch.newIntent(controller, debug("DEBUG_SEED_KATAS_PACK").putExtra("cells", 10))
        assertEquals(listOf("Debug pack (seeded)" to 60), store.profiles.value.map { it.name to it.cellCount })
    }

    @Test
    fun bmsScreenShowsSamplePacksThenRelayOrNoDataWithoutTheWalls() {
        val controller = AppLaunch.launch(debug("DEBUG_BMS_SCREEN"))
        assertTrue(Ui.shows("Wheel battery") && Ui.shows("Pack 1"))
        // Opened straight from the intent: no relay notice and no Skip from the walls.
        assertFalse(Ui.shows("Battery data is relayed") || Ui.shows("Skip"))
        AppLaunch.newIntent(controller, debug("DEBUG_BMS_SCREEN").putExtra("relay", true))
        assertTrue(Ui.shows("Battery data is relayed through the Lumpio hub.") && Ui.shows("Pack 1"))
        // A second, separate launch with empty=true. get() hands back its activity so the test can
        // check that Back finishes it.
        val empty = AppLaunch.launch(debug("DEBUG_BMS_SCREEN").putExtra("empty", true)).get()
        assertTrue(Ui.shows("Waiting for the first battery reading"))
        assertFalse(Ui.shows("Pack 1"))
        Ui.tap("Back")
        assertTrue(empty.isFinishing)
    }

    @Test
    fun fireAlarmPostsTheAskedAlarmOnTheAskedRouteAfterTheDelay() {
        // Intent(fire) copies the extras, so each later variant keeps route "notification".
        val fire = debug("DEBUG_FIRE_ALARM").putExtra("route", "notification")
        AppLaunch.launch(fire)
        // With no kind, severity or value, a single alarm is posted at once; its text must contain
        // 88.
        val pwmCritical = notes().single()
        assertTrue(pwmCritical, pwmCritical.contains("88"))
        notifications.cancelAll()
        // An unknown kind posts the same notification as the default.
        AppLaunch.launch(Intent(fire).putExtra("kind", "nonsense"))
        assertEquals(listOf(pwmCritical), notes())
        notifications.cancelAll()
        AppLaunch.launch(
            Intent(fire).putExtra("kind", "temperature").putExtra("severity", "WARNING")
                .putExtra("value", 71.0).putExtra("delayMs", 10_000),
        )
        // With delayMs 10000 nothing is posted yet. Only after 10 s of settled time does the
        // temperature alarm appear.
        assertEquals(emptyList<String>(), notes())
        Ui.settle(10_000)
        val temperature = notes().single()
        assertTrue(temperature, temperature.contains("71") && temperature != pwmCritical)
    }

    @Test
    fun noDebugIntentActsWithoutTheDebuggableFlag() {
        // Clears only the debuggable bit and keeps the other flags.
        app.applicationInfo.flags = app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        val store = WheelChargeProfileStore.get(app)
        for (action in listOf("DEBUG_SEED_RIDE", "DEBUG_SCREENSHOT_DEMO", "DEBUG_SEED_KATAS_PACK", "DEBUG_BMS_SCREEN", "DEBUG_FIRE_ALARM")) {
            // Each action is tried both as the launch intent and as a new intent.
            val controller = AppLaunch.launch(debug(action).putExtra("route", "notification"))
            AppLaunch.newIntent(controller, debug(action))
            // The app stays on its entry wall with the offline-only skip.
            assertTrue(action, Ui.shows("Skip — use offline only"))
        }
        assertEquals(emptyList<String>(), notes())
        assertEquals(emptyList<Any>(), store.profiles.value)
        // No debug action starts a service either.
        assertEquals(null, shadowOf(app).peekNextStartedService())
    }
}
