package app.zaldavio.phone

import androidx.lifecycle.ViewModelProvider
import app.zaldavio.core.CaptureUiState
import app.zaldavio.phone.charger.ChargerViewModel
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
    fun aCaptureIsSentAndReportedLanded() {
        val activity = StandIn.launchSignedIn(server)
        // The charger view model ReloApp shares; the test presses its capture buttons (behind Charge's ⋮ menu)
        // here as KatasCheckScreen does.
        val charger = ViewModelProvider(activity)[ChargerViewModel::class.java]
        charger.toggleCapture()
        charger.markCapture("button pressed")
        charger.sendCapture()
        Ui.waitUntil("Landed") { charger.captureState.value == CaptureUiState.Landed(1) }
        val stored = server.call("GET", "/__stub/uploads", null)
        assertTrue(stored, stored.contains("-katas.txt") && stored.contains("button pressed"))
    }
}
