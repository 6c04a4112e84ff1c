/*
 * Tests the foreground ride service around WheelSessionViewModel. A connect must start the service
 * exactly once. Robolectric then builds the service from the captured intent, and its notification
 * follows frames fed by RideRig. Disconnecting, the notification's Stop action, a refused
 * foreground start, and a dropped direct link with no hub must each stop it. Every test gets a new
 * view model, and the rig feeds the engine straight through its test hooks.
 */
package app.zaldavio.phone

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import app.zaldavio.core.LinkStatus
import app.zaldavio.core.RideRecordingState
import app.zaldavio.phone.service.RideRecordingService
import app.zaldavio.stubs.AppLaunch
import app.zaldavio.transport.BleUuids
import app.zaldavio.transport.DiscoveredDevice
import app.zaldavio.transport.GattState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["app.zaldavio.phone"])
class RecordingServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val rig = RideRig(app)
    private lateinit var vm: WheelSessionViewModel

    @Before
    fun setUp() {
        vm = WheelSessionViewModel(app)
    }

    @After
    fun tearDown() = AppLaunch.close()

    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    /** Picking a hub starts the service; returns the service as the system would run it. */
    private fun connectAndRunService(): RideRecordingService {
        // A discovered device with address, name, RSSI and the RIG_SERVICE uuid in its advertised
        // services.
        vm.connect(DiscoveredDevice("AA:BB:CC:DD:EE:01", "Lumpio", -50, listOf(BleUuids.RIG_SERVICE)))
        val started = shadowOf(app).nextStartedService
        assertEquals(RideRecordingService::class.java.name, started.component!!.className)
        // A second start intent would show here; a session must start the service only once.
        assertNull("one start per session", shadowOf(app).nextStartedService)
        // Robolectric only records the start. buildService creates the service from that intent
        // and delivers onStartCommand with start id 1.
        return Robolectric.buildService(RideRecordingService::class.java, started).create().startCommand(0, 1).get()
    }

    @Test
    fun serviceStartsWithASessionShowsTheRideAndStopsWhenIdle() {
        val service = connectAndRunService()
        val shown = shadowOf(service).lastForegroundNotification
        assertEquals("Riding", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Connecting to your wheel…", shown.text())
        assertEquals("Stop", shown.actions.single().title.toString())

        // Live telemetry updates the ongoing notification.
        rig.attach()
        // One 23.4 km/h frame plus 1 s of looper time; the notification shows it rounded to 23
        // km/h.
        rig.ride(wheelFrame(23.4))
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The updated text is read from NotificationManager under the same id as the foreground
        // notification.
        assertEquals("23 km/h", nm.getNotification(shadowOf(service).lastForegroundNotificationId).text())

        vm.disconnect()
        // With no link left, the view model asks the system to stop the service.
        assertEquals(RideRecordingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun stopActionEndsTheRideAndARefusedForegroundStartStopsTheService() {
        val service = connectAndRunService()
        // Pulls out the intent behind the Stop action's PendingIntent and delivers it as start id
        // 2.
        val stop = shadowOf(shadowOf(service).lastForegroundNotification.actions.single().actionIntent).savedIntent
        service.onStartCommand(stop, 0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf)
        // Stop ends the link as well as the service: the view model falls back to NOT_PAIRED.
        assertEquals(LinkStatus.NOT_PAIRED, vm.ui.value.link)

        // Android 12+ refuses a background foreground start: the service gives up, the ride goes on.
        val refused = Robolectric.buildService(RideRecordingService::class.java, Intent(app, RideRecordingService::class.java)).create().get()
        // Makes startForeground throw, as the platform does for a start from the background.
        shadowOf(refused).setThrowInStartForeground(IllegalStateException("background start"))
        refused.onStartCommand(Intent(app, RideRecordingService::class.java), 0, 1)
        assertTrue(shadowOf(refused).isStoppedBySelf)
    }

    @Test
    fun aDroppedDirectLinkWithNoHubEndsTheRideAndStopsTheService() {
        // Attached as a direct link, not a hub, so losing it leaves the app with no link at all.
        rig.engine.attachDirectForTest(rig.wheel, "V11", "AA:BB:CC:DD:EE:02")
        vm.startRideRecording()
        assertEquals(RideRecordingState.RECORDING, vm.rideRecordingState.value)
        rig.wheel.gattState.value = GattState.DISCONNECTED
        // Idles the main looper without advancing time, so the pending GATT change is handled.
        rig.advance(0)
        assertNull(vm.directWheelSession.value)
        assertEquals(RideRecordingState.IDLE, vm.rideRecordingState.value)
        assertEquals(RideRecordingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}
