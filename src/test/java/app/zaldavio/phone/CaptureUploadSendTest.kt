/*
 * Signs in against a local StubServer and drives the charger capture controls. Sending an empty
 * capture is refused with a message and uploads nothing. A capture with a marked moment is sent,
 * and the server's upload list then holds it.
 */
package app.zaldavio.phone

import app.zaldavio.stubs.Ui
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The charger capture upload against the stand-in's debug upload and list. */
@RunWith(RobolectricTestRunner::class)
class CaptureUploadSendTest {
    private val server = StandIn.serve()

    @After fun down() = StandIn.close(server)

    @Test
    fun anEmptyCaptureIsRefusedAndOneWithAFrameIsSentAndReportedLanded() {
        StandIn.launchSignedIn(server)
        // Settings → Charging → Charge → More → Check for update: the katas check's capture controls.
        Ui.tap("Charging")
        Ui.tap("Charge")
        Ui.tap("More")
        Ui.tap("Check for update")
        Ui.tap("Start capture")
        Ui.tap("Send capture")
        Ui.find("Nothing to send: the capture has no frames yet.")
        // The server's upload list is still empty after the refused send.
        assertTrue(server.call("GET", "/__stub/uploads", null).contains("\"items\":[]"))
        Ui.tap("Start capture")
        Ui.tap("Mark this moment")
        Ui.tap("Send capture")
        // The upload completes in the background, so the test waits for the confirmation text.
        Ui.waitUntil("Landed") { Ui.shows("Capture received. Thanks!") }
        val stored = server.call("GET", "/__stub/uploads", null)
        // The listing must name a -katas.txt upload containing "reading", and it doubles as the
        // failure message.
        assertTrue(stored, stored.contains("-katas.txt") && stored.contains("reading"))
    }
}
