/*
 * Runs Robolectric tests of the phone app's sign-in against a local StubServer. One test walks the
 * Account screen through a browser sign-in and a sign-out. The other calls
 * UtosSignInCoordinator.fetchAccount directly, before and after a token is stored. Each test
 * starts its own server through StandIn.serve, which points the app's auth and API base URLs at
 * it, and down resets them.
 */
package app.zaldavio.phone

import android.content.Intent
import android.net.Uri
import app.zaldavio.core.AccountInfo
import app.zaldavio.core.OkHttpNetClient
import app.zaldavio.core.UtosOAuthClient
import app.zaldavio.core.UtosSignInCoordinator
import app.zaldavio.phone.auth.CustomTabsAuthLauncher
import app.zaldavio.phone.auth.EncryptedTokenStore
import app.zaldavio.stubs.AppLaunch
import app.zaldavio.stubs.Ui
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Sign-in from Settings → Account against the stand-in server, as the browser would hand it back, and
 *  the account fetch of the signed-in rider. */
@RunWith(RobolectricTestRunner::class)
class AccountSignInTest {
    private val server = StandIn.serve()

    @After fun down() = StandIn.close(server)

    @Test
    fun signInFromTheAccountScreenShowsTheNameThenSignsOut() {
        // Sets the login the server signs in as, which the Account screen later shows.
        server.call("POST", "/__stub/settings?login=ana", null)
        val controller = AppLaunch.launch()
        skipEntryWallAndOnboarding()
        Ui.tap("Settings")
        Ui.tap("Account")
        Ui.tap("Sign in to sync your rides")
        Ui.tap("Sign in with Zaldavio")

        // The app opened the sign-in page in the browser; the page redirects back with a code.
        val page = shadowOf(application).nextStartedActivity
        assertTrue(page.data.toString().startsWith(server.url() + "/login/oauth/authorize?"))
        val c = URL(page.data.toString()).openConnection() as HttpURLConnection
        // Redirects are not followed, so the 302's Location header, the app callback carrying a
        // code, can be handed to the activity as a VIEW intent.
        c.instanceFollowRedirects = false
        assertEquals(302, c.responseCode)
        AppLaunch.newIntent(controller, Intent(Intent.ACTION_VIEW, Uri.parse(c.getHeaderField("Location"))))

        Ui.find("Signed in as ana")
        Ui.tap("Sign out")
        // After sign-out the sign-in button returns and no name is shown.
        assertTrue(Ui.shows("Sign in with Zaldavio"))
        assertFalse(Ui.shows("Signed in as"))
    }

    @Test
    fun theAccountIsFetchedOnlyWhenSignedInAndIsThatLogins() = runBlocking {
        val tokens = EncryptedTokenStore(application)
        val coordinator = UtosSignInCoordinator(OkHttpNetClient(), tokens, CustomTabsAuthLauncher(application))
        // With nothing in the token store, there is no account to fetch and the call returns null.
        assertNull(coordinator.fetchAccount())
        // Stores a token the server issued for ana, parsed the same way a real token response is.
        tokens.save(UtosOAuthClient.parseTokenResponse(server.call("POST", "/__stub/token?login=ana", null)))
        // The fetched account has that login, with neither the dev nor the admin flag set.
        assertEquals(AccountInfo(login = "ana", dev = false, admin = false), coordinator.fetchAccount())
    }
}
