package app.zaldavio.phone

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.lifecycle.ViewModelProvider
import app.zaldavio.core.UtosAuthConfig
import app.zaldavio.core.UtosOAuthClient
import app.zaldavio.core.ZaldavioAppConfig
import app.zaldavio.phone.auth.EncryptedTokenStore
import app.zaldavio.stubs.StubServer
import app.zaldavio.stubs.Ui
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.ContinuationInterceptor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Sign-in from Settings → Account against the stand-in server, as the browser would hand it back. */
@RunWith(RobolectricTestRunner::class)
class AccountSignInTest {
    private val server = StandIn.serve()

    @After fun down() = StandIn.close(server)

    @Test
    fun signInFromTheAccountScreenShowsTheNameThenSignsOut() {
        server.call("POST", "/__stub/settings?login=ana", null)
        val activity = StandIn.launch()
        StandIn.waitFor("Skip — use offline only")
        Ui.tap("Skip — use offline only")
        StandIn.pastOnboarding()
        Ui.tap("Account")
        Ui.tap("Sign in to sync your rides")
        Ui.tap("Sign in with Zaldavio")

        // The app opened the sign-in page in the browser; the page redirects back with a code.
        val page = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertTrue(page.data.toString().startsWith(server.url() + "/login/oauth/authorize?"))
        val c = URL(page.data.toString()).openConnection() as HttpURLConnection
        c.instanceFollowRedirects = false
        assertEquals(302, c.responseCode)
        activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(c.getHeaderField("Location"))))

        StandIn.waitFor("Signed in as ana")
        Ui.tap("Sign out")
        assertTrue(Ui.shows("Sign in with Zaldavio"))
        assertFalse(Ui.shows("Signed in as"))
    }
}

/** What the stand-in server tests share. */
internal object StandIn {
    /** Starts the stand-in and points the app at it through the code's URL override hooks. */
    fun serve(): StubServer = StubServer.start(0).also {
        // Robolectric empties the main looper between tests, which strands Compose's UI dispatchers with a
        // dispatch they believe is still posted, so nothing composes: each test starts them afresh.
        val ui = AndroidUiDispatcher::class.java
        (ui.getDeclaredField("currentThread").apply { isAccessible = true }.get(null) as ThreadLocal<*>).remove()
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor]
        for (flag in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch"))
            ui.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(main, false)
        // lifecycle keeps the first test's Application in a static factory; each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        UtosAuthConfig.setBaseURLOverride(it.url())
        ZaldavioAppConfig.baseURLOverride = it.url()
    }

    /** The activity under test; destroyed in [close] so its composition stops with the test. */
    var activity: ActivityController<MainActivity>? = null

    fun launch(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { activity = it }

    fun close(server: StubServer) {
        activity?.pause()?.stop()?.destroy()
        activity = null
        UtosAuthConfig.setBaseURLOverride(null)
        ZaldavioAppConfig.baseURLOverride = null
        server.stop()
    }

    /** Lets frames run until [done], in real time too: the app's HTTP and the splash's delay run on other threads. */
    fun waitUntil(what: String, ms: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) {
            Ui.settle(50)
            Thread.sleep(10)
        }
        assertTrue("$what did not come; shown: ${Ui.texts()}", done())
    }

    fun waitFor(text: String) = waitUntil("\"$text\"") { Ui.shows(text) }

    /** From the boot splash past onboarding to Settings. */
    fun pastOnboarding() {
        waitFor("Get started")
        Ui.tap("Skip")
        Ui.tap("Settings")
    }

    /** Launches the app with a session the stand-in issued (as left by an earlier sign-in), on Settings. */
    fun launchSignedIn(server: StubServer, scope: String = UtosAuthConfig.scope) {
        val token = server.call("POST", "/__stub/token?scope=" + Uri.encode(scope), null)
        EncryptedTokenStore(RuntimeEnvironment.getApplication()).save(UtosOAuthClient.parseTokenResponse(token))
        launch()
        pastOnboarding()
    }
}
