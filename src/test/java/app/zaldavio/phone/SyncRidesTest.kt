/*
 * Drives ride sync against the server from StandIn.serve. Rides saved through AndroidRideStore
 * before launch are uploaded by Sync now, and the status line counts new, already present and
 * failed rides. The second test first seeds the rides repository over HTTP with an index the app
 * can't read. It then checks that the sync reports a failure instead of an upload.
 */
package app.zaldavio.phone

import app.zaldavio.core.HttpRequest
import app.zaldavio.core.OkHttpNetClient
import app.zaldavio.core.Ride
import app.zaldavio.core.UtosOAuthClient
import app.zaldavio.phone.rides.AndroidRideStore
import app.zaldavio.stubs.Ui
import java.util.Base64
import kotlinx.coroutines.runBlocking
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

    /**
     * Rides differ only by id and start, and they are written before launch so the sync finds them
     * in the store.
     */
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
        // The second sync finds both rides already uploaded: 0 new, 2 up to date.
        Ui.tap("Sync now")
        Ui.find("Synced: 0 new, 2 already up to date.")
    }

    @Test
    fun anIndexTheAppCannotReadIsNotReplaced() {
        // The rides repository already holds an index whose entry has no gpx flag.
        val token = UtosOAuthClient.parseTokenResponse(server.call("POST", "/__stub/token", null)).accessToken
        val index = """{"schema":1,"updated":"2024-05-29T16:26:40Z","rides":[{"path":"2024/05/ride-a.json",""" +
            """"start":"2024-05-29T16:26:40Z","durationS":1800,"distanceM":9400}]}"""
        val headers = mapOf("Authorization" to "token $token", "Content-Type" to "application/json")
        // Creates the rides repository, then writes index.json through the contents API, with the
        // index base64-encoded inside the JSON body.
        runBlocking {
            val http = OkHttpNetClient()
            http.send(HttpRequest("POST", server.url() + "/api/v1/user/repos", headers, """{"name":"rides"}""".toByteArray()))
            val files = """{"files":[{"operation":"create","path":"index.json","content":"${Base64.getEncoder().encodeToString(index.toByteArray())}"}]}"""
            http.send(HttpRequest("POST", server.url() + "/api/v1/repos/rider/rides/contents", headers, files.toByteArray()))
        }
        AndroidRideStore(RuntimeEnvironment.getApplication()).save(ride("ride-b", 1_719_000_000))
        StandIn.launchSignedIn(server)
        Ui.tap("Account")
        Ui.tap("Signed in as rider")
        Ui.tap("Sync now")
        // With that index in place, ride-b counts as one failure rather than a new or up-to-date
        // ride.
        Ui.find("Synced: 0 new, 0 already up to date, 1 failed.")
    }
}
