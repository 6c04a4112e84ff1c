package app.zaldavio.phone

import app.zaldavio.stubs.Ui
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rider issues from Settings → Report a problem against the stand-in's issue service. */
@RunWith(RobolectricTestRunner::class)
class RiderIssuesFileTest {
    private val server = StandIn.serve()

    @After fun down() = StandIn.close(server)

    @Test
    fun anIssueIsFiledAndListedWithItsStatus() {
        StandIn.launchSignedIn(server)
        Ui.tap("Account")
        Ui.tap("Report a problem")
        Ui.find("You haven't reported any issues yet.")
        Ui.type("Short summary", "Lights stay off")
        Ui.type("What happened?", "After a reconnect the tail light no longer comes on.")
        Ui.tap("Send")
        Ui.find("Sent. Thanks for the report!")
        // The team answers; back on the screen the list is read from the server again.
        server.call("POST", "/__stub/issues/issue-1/reply", """{"body":"Fixed in the next update."}""")
        Ui.tap("Back")
        Ui.tap("Report a problem")
        Ui.find("Answered · Replies: 1")
        assertTrue(Ui.shows("Lights stay off"))
    }
}
