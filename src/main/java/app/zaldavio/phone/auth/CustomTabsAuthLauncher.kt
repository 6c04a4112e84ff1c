package app.zaldavio.phone.auth

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import app.zaldavio.core.AuthBrowserLauncher
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Android implementation of [AuthBrowserLauncher]. Opens the provider's
 * hosted sign-in page in a Custom Tab and suspends until the redirect is
 * handed back through [OAuthRedirectBus].
 */
class CustomTabsAuthLauncher(private val context: Context) : AuthBrowserLauncher {

    override suspend fun present(
        authorizationURL: String,
        callbackScheme: String,
    ): String {
        // Starts a new sign-in, cancelling any one still pending.
        val callback = OAuthRedirectBus.begin()

        val tabs = CustomTabsIntent.Builder().build()
        // Needed because the context may not be an Activity, and starting an activity from such a
        // context requires a new task.
        tabs.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        tabs.launchUrl(context, Uri.parse(authorizationURL))

        // From here on, returning to the app without a redirect cancels the flow.
        OAuthRedirectBus.arm()

        // Give up after the timeout so the session never hangs forever.
        val redirect = withTimeoutOrNull(timeMillis = AUTH_TIMEOUT_MS) {
            callback.await()
        }
        // Null only on timeout; cancelling clears the pending sign-in, so a late redirect is
        // ignored.
        if (redirect == null) {
            OAuthRedirectBus.cancel()
            throw AuthCancelledException()
        }
        return redirect
    }

    private companion object {
        /**
         * 5 × 60 × 1000 = 300,000 ms, five minutes.
         */
        const val AUTH_TIMEOUT_MS = 5 * 60 * 1000L
    }
}
