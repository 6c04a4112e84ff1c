package app.zaldavio.phone.charger

import android.Manifest
import android.app.Activity
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import app.zaldavio.core.KatasLendGrant
import app.zaldavio.core.KatasLendRequest
import app.zaldavio.core.KatasLending
import app.zaldavio.core.KatasLendingStore
import app.zaldavio.phone.launchToRideTab
import app.zaldavio.stubs.AppLaunch
import app.zaldavio.stubs.ChargerStub
import app.zaldavio.stubs.Ui
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class KatasLendingTest {
    @After fun close() = AppLaunch.close()

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var activity: Activity

    /** Opens the lending hub: Settings → Charging → My Katas → Lend a charger (the charger-nearby card dismissed). */
    private fun openLending(charger: ChargerStub) {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        charger.bringUp()
        activity = launchToRideTab()
        Ui.tap("Settings")
        Ui.tap("Dismiss")
        Ui.tap("Charging")
        Ui.tap("My Katas")
        Ui.tap("Lend a charger")
    }

    /** The QR code on screen as the other phone's camera reads it: the window drawn, its luminance decoded,
     *  the phone held upright, then turned a quarter at a time (ZXing's finder misses some codes at one angle). */
    private fun scanScreen(): String? {
        val bmp = Ui.draw(activity)
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        var luma = ByteArray(px.size) { i ->
            val c = px[i]
            (((c shr 16 and 0xFF) * 299 + (c shr 8 and 0xFF) * 587 + (c and 0xFF) * 114) / 1000).toByte()
        }
        var (w, h) = bmp.width to bmp.height
        repeat(4) {
            decodeQrFrame(luma, w, h)?.let { return it }
            val src = luma
            luma = ByteArray(src.size).also { r -> for (y in 0 until h) for (x in 0 until w) r[x * h + (h - 1 - y)] = src[y * w + x] }
            w = h.also { h = w }
        }
        return null
    }

    /** The open scanner's camera reads [text]: QrScannerView hands it to the screen as after [decodeQrFrame]. */
    private fun cameraReads(text: String) {
        fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        // The host has no camera: the frame's text goes to the scanner's camera callback.
        val listener = views(activity.window.decorView).filterIsInstance<TextureView>().single().surfaceTextureListener!!
        val camera = listener.javaClass.getDeclaredField("\$camera").apply { isAccessible = true }.get(listener)
        @Suppress("UNCHECKED_CAST")
        val onResult = camera.javaClass.getDeclaredField("onResult").apply { isAccessible = true }.get(camera) as (String) -> Unit
        onResult(text)
        Ui.settle(1000)
    }

    @Test
    fun aRequestQrScannedByTheLenderYieldsAGrantQrThatTheBorrowerAccepts() {
        val charger = ChargerStub(packVolts = 120.0f)
        openLending(charger)
        assertNull(scanScreen())

        // Borrower: the request code.
        Ui.tap("Borrow a charger")
        assertTrue(Ui.shows("You: rider"))
        val request = KatasLendRequest.fromJson(scanScreen()!!)!!
        assertEquals("rider", request.borrower)

        // Lender: connect the charger, scan the request, show the grant.
        Ui.tap("←")
        Ui.tap("Lend your charger")
        Ui.tap("HWCDQ-7A21")
        Ui.settle(2000)
        assertTrue(Ui.shows("Connected to HWCDQ-7A21"))
        Ui.tap("Scan request")
        assertTrue(Ui.shows("Scan the code on the borrower's phone"))
        cameraReads(request.json()!!)
        assertTrue(Ui.shows("Ask rider to scan this code."))
        // Lending stops the charger at its safe idle voltage.
        assertFalse(charger.outputOn)
        assertEquals(2.0f, charger.setVolts)
        val grantText = scanScreen()!!
        val grant = KatasLendGrant.fromJson(grantText)!!
        assertEquals(listOf("rider", "HWCDQ-7A21", "rider", request.nonce), listOf(grant.borrower, grant.charger, grant.lender, grant.nonce))

        // Borrower: scan the grant; it is accepted and kept.
        Ui.tap("←")
        Ui.tap("Borrow a charger")
        Ui.tap("Scan grant")
        cameraReads(grantText)
        assertTrue(Ui.shows("You can use HWCDQ-7A21, lent by rider."))
        assertEquals(grant, KatasLendingStore(KatasLendingPrefs(app)).borrowGrant.value)
    }

    @Test
    fun scansOfTheWrongCodeAnExpiredGrantOrWithoutTheChargerAreRefused() {
        val charger = ChargerStub(packVolts = 120.0f)
        openLending(charger)
        val now = KatasLending.nowSeconds()
        val request = KatasLendRequest.create("sam").json()!!
        val expired = KatasLendGrant.create("HWCDQ-7A21", "ana", "rider", "n1", iat = now - 4 * 3600).json()!!

        // Borrower: a request where a grant belongs, and an expired grant.
        Ui.tap("Borrow a charger")
        Ui.tap("Scan grant")
        cameraReads(request)
        assertTrue(Ui.shows("That isn't a valid charger access code."))
        Ui.tap("Scan grant")
        cameraReads(expired)
        assertTrue(Ui.shows("This access has expired."))
        assertNull(KatasLendingStore(KatasLendingPrefs(app)).borrowGrant.value)

        // Lender: a grant where a request belongs, and a request once the charger dropped the link.
        Ui.tap("←")
        Ui.tap("Lend your charger")
        Ui.tap("HWCDQ-7A21")
        Ui.settle(2000)
        Ui.tap("Scan request")
        cameraReads(expired)
        assertTrue(Ui.shows("That isn't a valid borrow request code."))
        Ui.tap("Scan request")
        charger.dropLink()
        Ui.settle(500)
        cameraReads(request)
        assertTrue(Ui.shows("Your charger isn't connected. Connect it and scan again."))
        assertFalse(Ui.shows("Ask sam to scan this code."))
        assertEquals(0f, charger.setVolts)
    }
}
