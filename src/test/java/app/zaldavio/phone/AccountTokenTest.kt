package app.zaldavio.phone

import app.zaldavio.stubs.Ui
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A token the server won't take: the screens show their sign-in errors. */
@RunWith(RobolectricTestRunner::class)
class AccountTokenTest {
    private val server = StandIn.serve()

    @After fun down() = StandIn.close(server)

    @Test
    fun aBadOrExpiredTokenGivesTheErrorTheScreenShows() {
        // A token without the repository scope: sync is refused and the Account screen asks to sign in again.
        StandIn.launchSignedIn(server, scope = "read:user")
        Ui.tap("Account")
        Ui.tap("Signed in as rider")
        Ui.tap("Sync now")
        Ui.find("Your sign-in has expired. Please sign in again.")
        // The token expires at the server: the issues list says to sign in.
        server.call("POST", "/__stub/expire?login=rider", null)
        Ui.tap("Back")
        Ui.tap("Report a problem")
        Ui.find("Sign in to report issues and see replies.")
    }
}
