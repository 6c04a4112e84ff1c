/*
 * Robolectric tests of ride recording as seen in the Rides tab, reading results through
 * RideEngine's rides flow. rideAndDisconnect feeds wheel frames at about four per second of real
 * time and then disconnects from the Devices tab, which is when a ride gets stored or dropped. The
 * first test follows a 3-second ride into the list and the detail screen, then checks that each
 * offered export opens a share chooser whose SEND intent carries a FileProvider URI with the same
 * content as the cached export file. The second shows that a quarter-second ride is not kept.
 */
package app.zaldavio.phone.ui

import android.content.Intent
import android.net.Uri
import app.zaldavio.phone.FakeWheelSession
import app.zaldavio.phone.RideEngine
import app.zaldavio.phone.application
import app.zaldavio.phone.launchApp
import app.zaldavio.phone.rides.ExportFormat
import app.zaldavio.phone.wheelFrame
import app.zaldavio.stubs.AppLaunch
import app.zaldavio.stubs.Ui
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RidesScreenTest {
    /**
     * A getter, so each use looks the engine up again instead of holding one from construction.
     */
    private val engine get() = RideEngine.get(application)

    /** Rides the hub's wheel at speed for about [seconds] (of real and of looper time), then disconnects there. */
    private fun rideAndDisconnect(seconds: Double) {
        val hub = FakeWheelSession().attach()
        // Sends seconds × 4 frames 250 ms apart: 3.0 gives 12 frames, about 3 s; 0.25 gives 1
        // frame, and anything shorter still gives 1. Speed cycles 20–24 km/h while PWM and
        // temperature rise by one per frame.
        repeat((seconds * 4).toInt().coerceAtLeast(1)) { i ->
            hub.frame(wheelFrame(20.0 + i % 5, pwm = 40.0 + i, tempC = 30.0 + i))
            Ui.settleReal(250)
        }
        Ui.tap("Devices")
        Ui.tap("Disconnect")
    }

    @After
    fun close() = AppLaunch.close()

    @Test
    fun aRecordedRideShowsInTheListAndDetailAndEachOfferedExportIsShared() {
        launchApp()
        rideAndDisconnect(3.0)
        // Waits until the ride has been saved instead of reading the list at once after the
        // disconnect.
        Ui.waitUntil("the saved ride") { engine.rides.value.isNotEmpty() }
        // single() fails if the ride wasn't saved or if it was saved more than once.
        val ride = engine.rides.value.single()

        Ui.tap("Rides")
        assertTrue(Ui.shows("1 ride"))
        // The list row is found by the same start label the screen formats from the ride.
        Ui.tap(RideFormat.startLabel(ride))
        assertTrue(Ui.shows(ride.id))
        Ui.waitUntil("the trace") { Ui.shows("Export ride") }
        // The replay row reads the ride's last instant as soon as the trace is loaded.
        assertTrue(Ui.texts().toString(), Ui.shows(" km/h · PWM "))

        val offered = mapOf(
            "Ride data (CSV)" to ExportFormat.RIDE_CSV,
            "Video overlay (CSV)" to ExportFormat.OVERLAY_CSV,
            "Video subtitles (SRT)" to ExportFormat.SRT,
        )
        val shadowApp = shadowOf(application)
        for ((label, format) in offered) {
            // Drains activities started earlier so that the next one read belongs to this export.
            while (shadowApp.nextStartedActivity != null) Unit
            Ui.tap("Export ride")
            // The menu is reopened on each pass and must offer all three formats every time.
            assertTrue(offered.keys.all(Ui::shows))
            // No GPS track was recorded, so no GPX is offered.
            assertFalse(Ui.shows("Route (GPX)"))
            Ui.tap(label)
            var chooser: Intent? = null
            // Keeps the first started activity seen while polling, since reading
            // nextStartedActivity consumes it.
            Ui.waitUntil("the share sheet for $label") { shadowApp.nextStartedActivity?.also { chooser = it } != null }
            assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
            val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            assertEquals(format.mime, send.type)
            val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
            // The URI is the FileProvider authority plus exports/<ride id>.<format ext>, matching
            // the cache file read below.
            assertEquals("content://app.zaldavio.phone.fileprovider/exports/${ride.id}.${format.ext}", uri.toString())
            val file = File(application.cacheDir, "exports/${ride.id}.${format.ext}")
            assertTrue(file.readText().isNotBlank())
            // Reading through the content resolver must give exactly the cached file's text, so
            // the share points at that file.
            assertEquals(file.readText(), application.contentResolver.openInputStream(uri)!!.reader().readText())
        }
    }

    @Test
    fun aTooShortAutoStartedRideIsNotKept() {
        launchApp()
        rideAndDisconnect(0.25)
        // Lets real time pass before looking, so a late save would already show.
        Thread.sleep(300)
        Ui.tap("Rides")
        assertTrue(Ui.shows("No rides yet"))
        assertTrue(engine.rides.value.isEmpty())
    }
}
