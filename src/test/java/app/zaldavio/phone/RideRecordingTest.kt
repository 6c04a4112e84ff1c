/*
 * Checks ride recording end to end through WheelSessionViewModel. RideRig is attached as the hub,
 * and each frame is followed by a second of Robolectric time. One test saves a GPS-tracked ride
 * with its trace, track and GPX and then deletes it. Another fires the parked prompt and checks
 * each of its three answers. The last keeps a manual passenger ride with a pause and drops an
 * auto-started ride too short to keep. Ride files live under filesDir/rides.
 */
package app.zaldavio.phone

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import app.zaldavio.core.RidePrompt
import app.zaldavio.core.RidePromptAction
import app.zaldavio.core.RideRecordingState
import app.zaldavio.core.RigTelemetry
import app.zaldavio.phone.settings.SettingsViewModel
import app.zaldavio.stubs.AppLaunch
import app.zaldavio.stubs.Ui
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystem

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["app.zaldavio.phone"]) // the engine's clock follows the Robolectric clock
class RideRecordingTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val rig = RideRig(app)
    private lateinit var vm: WheelSessionViewModel

    @Before
    fun setUp() {
        vm = WheelSessionViewModel(app)
        // Attached for every test, so all frames take the hub path.
        rig.attach()
    }

    @After
    fun tearDown() = AppLaunch.close()

    @Test
    fun rideFromTelemetryIsSavedWithTraceAndTrackListedLoadedAndDeleted() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Both the permission and the setting are in place before the loop, so the fixes can feed
        // the track.
        SettingsViewModel(app).setGpsTrackingEnabled(true)
        val lm = app.getSystemService(LocationManager::class.java)!!
        for (i in 0 until 12) {
            // 18 km/h = 5 m/s northwards; fixes carry the app clock, the first 4 s are the GPS settle.
            shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                // 111195 m is one degree of latitude, so each fix lies 5 m north of the previous
                // one, matching 5 m/s at one fix per second.
                latitude = 50.0 + i * 5 / 111_195.0; longitude = 4.0; accuracy = 5f; speed = 5f
                time = ShadowSystem.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            // The battery drops one point every 4 frames: 80 for i 0..3, 79 for i 4..7, and 78 for
            // i 8..11, the expected start and end.
            rig.ride(wheelFrame(18.0, battery = 80 - i / 4))
        }
        assertEquals(RideRecordingState.RECORDING, vm.rideRecordingState.value)
        vm.disconnect() // both links gone: the ride ends and is stored
        Ui.waitUntil("the saved ride") { vm.rides.value.isNotEmpty() }

        val ride = vm.rides.value.single()
        assertEquals(RideRecordingState.IDLE, vm.rideRecordingState.value)
        // 12 frames one second apart span 11 s; at 5 m/s that is 55 m, and the range leaves room
        // on either side.
        assertTrue("distance ${ride.distanceM}", ride.distanceM in 45..60)
        assertEquals(18.0, ride.speed.maxKmh, 0.01)
        assertEquals(80, ride.battery!!.startPct)
        assertEquals(78, ride.battery!!.endPct)
        assertEquals("${ride.id}.gpx", ride.gpx)
        val trace = vm.loadTrace(ride)!!
        assertTrue(trace.samples.size >= 10)
        assertEquals(18.0, trace.samples.last().speedKmh, 0.01)
        val track = vm.loadTrack(ride)
        assertTrue("track ${track.size}", track.size >= 2)
        // 3.5 steps north of the start: the first kept fix must be i = 4 or later, so nothing from
        // the settle leads the track.
        assertTrue("no fix from the settle", track.first().lat > 50.0 + 3.5 * 5 / 111_195.0)
        // The last fix is the one at i = 11.
        assertEquals(50.0 + 11 * 5 / 111_195.0, track.last().lat, 1e-5)
        assertTrue(String(vm.loadGpxBytes(ride)!!).contains("<trk"))

        vm.deleteRide(ride)
        Ui.waitUntil("the deletion") { vm.rides.value.isEmpty() }
        assertNull(vm.loadTrace(ride))
        assertNull(vm.loadGpxBytes(ride))
        assertTrue(vm.loadTrack(ride).isEmpty())
    }

    @Test
    fun parkedPromptFiresAfterEightSecondsAndEachAnswerActs() {
        // Four moving frames, then eight parked seconds: the prompt must not show yet, but one
        // more parked second brings it.
        repeat(4) { rig.ride(wheelFrame(15.0)) }
        repeat(8) { rig.ride(wheelFrame(0.0)) }
        assertNull("not before 8 s parked", vm.ridePrompt.value)
        rig.ride(wheelFrame(0.0))
        assertEquals(RidePrompt.PARKED_PAUSE_STOP, vm.ridePrompt.value)

        // Keep: the prompt goes, recording goes on, and it stays gone while still parked.
        vm.answerRidePrompt(RidePromptAction.KEEP)
        assertNull(vm.ridePrompt.value)
        // Ten more parked seconds with no prompt: KEEP holds for as long as the wheel stays
        // parked.
        repeat(10) { rig.ride(wheelFrame(0.0)) }
        assertNull(vm.ridePrompt.value)
        assertEquals(RideRecordingState.RECORDING, vm.rideRecordingState.value)

        // Moving again re-arms it; Pause pauses.
        repeat(2) { rig.ride(wheelFrame(15.0)) }
        // Two moving frames re-arm the prompt; ten parked seconds then pass the eight-second mark.
        repeat(10) { rig.ride(wheelFrame(0.0)) }
        assertEquals(RidePrompt.PARKED_PAUSE_STOP, vm.ridePrompt.value)
        vm.answerRidePrompt(RidePromptAction.PAUSE)
        assertNull(vm.ridePrompt.value)
        assertEquals(RideRecordingState.PAUSED, vm.rideRecordingState.value)

        // Stop ends the ride and stores it.
        vm.resumeRideRecording()
        // Resumed first, so the prompt and the Stop answer apply to a recording ride.
        repeat(2) { rig.ride(wheelFrame(15.0)) }
        repeat(10) { rig.ride(wheelFrame(0.0)) }
        assertEquals(RidePrompt.PARKED_PAUSE_STOP, vm.ridePrompt.value)
        vm.answerRidePrompt(RidePromptAction.STOP)
        assertNull(vm.ridePrompt.value)
        assertEquals(RideRecordingState.IDLE, vm.rideRecordingState.value)
        Ui.waitUntil("the saved ride") { vm.rides.value.isNotEmpty() }
        assertNotNull(vm.loadTrace(vm.rides.value.single()))
    }

    @Test
    fun manualRideKeepsPausesOutAndIsKeptWhileAnAutoStartedBlipIsDropped() {
        // With auto-record off, a 20 km/h frame starts nothing.
        vm.setAutoRecordRides(false)
        rig.ride(wheelFrame(20.0))
        assertEquals("auto-record off", RideRecordingState.IDLE, vm.rideRecordingState.value)

        // Set before the manual start; the stored ride's role is then "passenger".
        vm.setPassengerMode(true)
        vm.startRideRecording()
        repeat(2) { rig.ride(wheelFrame(0.0)) }
        vm.pauseRideRecording()
        repeat(5) { rig.ride(wheelFrame(0.0)) }
        // Two recorded frames give 2000 ms, and the five paused frames add nothing. One more frame
        // after resuming makes 3000.
        assertEquals(2000, vm.rideElapsedActiveMs())
        vm.resumeRideRecording()
        rig.ride(wheelFrame(0.0))
        assertEquals(3000, vm.rideElapsedActiveMs())
        vm.stopRideRecording() // standing still all along, yet a manual stop keeps it
        Ui.waitUntil("the saved ride") { vm.rides.value.isNotEmpty() }
        val kept = vm.rides.value.single()
        assertEquals("passenger", kept.role)
        // Three samples: the two before the pause and the one after it; paused frames leave none.
        assertEquals(3, vm.loadTrace(kept)!!.samples.size)

        // Auto-started by 3 km/h, then a session that ends without 10 m or 5 s moving: dropped.
        vm.setPassengerMode(false)
        vm.setAutoRecordRides(true)
        // With auto-record on, 3 km/h is already enough to start recording.
        rig.ride(wheelFrame(3.0))
        assertEquals(RideRecordingState.RECORDING, vm.rideRecordingState.value)
        rig.ride(wheelFrame(0.0))
        vm.disconnect()
        assertEquals(RideRecordingState.IDLE, vm.rideRecordingState.value)
        Thread.sleep(300) // a save, had one started, is on disk by now
        // Only the kept ride's trace file exists: the auto-started blip left nothing on disk.
        assertEquals(listOf("${kept.id}.trace.json"), File(app.filesDir, "rides").walk().filter { it.name.endsWith(".trace.json") }.map { it.name }.toList())
    }
}
