/*
 * Exercises AndroidRideStore on the Robolectric application's files directory. Saved rides are
 * read back newest first, and a saved ride lands in a year and month subfolder under rides. A file
 * there that does not parse is left out of the listing. Each write method refuses an id or import
 * path that would resolve outside the rides folder.
 */
package app.zaldavio.phone

import app.zaldavio.core.Ride
import app.zaldavio.core.RideTrace
import app.zaldavio.phone.rides.AndroidRideStore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RideStoreTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Builds a ride with fixed figures where only id and start vary; end is always start plus 600,
     * matching durationS.
     */
    private fun ride(id: String, start: Long) = Ride(
        id = id, start = start, end = start + 600, tz = "UTC", durationS = 600, movingS = 500, distanceM = 3000,
        speed = Ride.Speed(30.0, 21.6), lean = null, battery = Ride.Battery(80, 70),
        alerts = Ride.Alerts(0, emptyList()), device = null, app = Ride.AppInfo("android", "0.12.0"),
    )

    @Test
    fun storeListsNewestFirstSkipsUnreadableFilesAndRefusesPathsOutsideIt() {
        val store = AndroidRideStore(app)
        val older = ride("ride-20240101-080000", 1_704_096_000)
        val newer = ride("ride-20240302-090000", 1_709_370_000)
        assertTrue(store.save(older))
        assertTrue(store.save(newer))
        assertTrue(File(app.filesDir, "rides/2024/03/ride-20240302-090000.json").isFile)
        File(app.filesDir, "rides/2024/02/broken.json").apply { parentFile!!.mkdirs() }.writeText("{ not a ride")
        // broken.json sits among the rides but does not parse, so loadAll returns just the two
        // saved rides, with the later start first.
        assertEquals(listOf(newer, older), store.loadAll())

        // Nothing stored for the trace or track yet.
        assertNull(store.loadTrace(older))
        assertTrue(store.loadTrack(older).isEmpty())

        // Names that would land outside the rides folder are refused.
        val escaping = ride("../../../shared_prefs/evil", 1_704_096_000)
        assertFalse(store.save(escaping))
        assertFalse(store.saveTrace(RideTrace(rideId = escaping.id, samples = emptyList()), escaping))
        assertNull(store.saveGpx("<gpx/>", escaping))
        // A relative path that climbs out of the folder and an absolute path are both refused.
        assertFalse(store.importFile(ByteArray(1), "../rides2/x.json"))
        assertFalse(store.importFile(ByteArray(1), "/etc/x.json"))
        assertFalse(File(app.filesDir, "shared_prefs/evil.json").exists())
        // An import inside the folder succeeds even though "{}" is not a full ride. It still does
        // not join the listing: loadAll holds only the two saved rides.
        assertTrue(store.importFile("{}".toByteArray(), "2024/05/imported.json"))
        assertEquals(2, store.loadAll().size)
    }
}
