package app.zaldavio.phone

import app.zaldavio.core.Ride
import app.zaldavio.phone.rides.AndroidRideStore
import app.zaldavio.stubs.Ui
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Cloud ride sync from Settings → Account against the stand-in's rides repository. */
@RunWith(RobolectricTestRunner::class)
class SyncRidesTest {
    private val server = StandIn.serve()

    @After fun down() = StandIn.close(server)

    private fun ride(id: String, start: Long) = Ride(
        id = id, start = start, end = start + 1800, tz = "UTC", durationS = 1800, movingS = 1700, distanceM = 9400,
        speed = Ride.Speed(31.0, 18.8), lean = null, battery = Ride.Battery(90, 71), alerts = Ride.Alerts(0, emptyList()),
        device = null, app = Ride.AppInfo("android", "1.0"),
    )

    @Test
    fun syncUploadsTwoSavedRidesAndASecondSyncFindsThemThere() {
        val rides = AndroidRideStore(RuntimeEnvironment.getApplication())
        rides.save(ride("ride-a", 1_717_000_000))
        rides.save(ride("ride-b", 1_719_000_000))
        StandIn.launchSignedIn(server)
        Ui.tap("Account")
        Ui.tap("Signed in as rider")
        Ui.tap("Sync now")
        Ui.find("Synced: 2 new, 0 already up to date.")
        Ui.tap("Sync now")
        Ui.find("Synced: 0 new, 2 already up to date.")
    }
}
