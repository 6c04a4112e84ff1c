/*
 * Renders the account screen from three flows on SettingsViewModel: auth state, sync state and the
 * cloud-sync flag. Auth state shapes most of the layout. When signed in it shows the login and a
 * sign-out button; otherwise it shows a sign-in button, a note when sign-in isn't configured, and
 * any failure reason. Private helpers turn sync state into status text and color, and two
 * top-level functions map failure enums to string resource IDs. Taps only call methods on the view
 * model; the screen keeps no state of its own beyond its scroll position.
 */
package app.zaldavio.phone.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.zaldavio.phone.R
import app.zaldavio.phone.settings.AuthFailure
import app.zaldavio.phone.settings.AuthState
import app.zaldavio.phone.settings.SettingsViewModel
import app.zaldavio.phone.settings.SyncFailure
import app.zaldavio.phone.settings.SyncState
import app.zaldavio.phone.tutorial.LocalTutorialCoordinator
import app.zaldavio.phone.tutorial.tutorialAnchor
import app.zaldavio.phone.ui.theme.LocalReloAccent
import app.zaldavio.phone.ui.theme.Palette

/**
 * The Account screen: the sign-in state and the cloud sync that depends on it.
 */
@Composable
fun accountSubtitle(auth: AuthState): String = when (auth) {
    is AuthState.SignedIn -> auth.login?.let { stringResource(R.string.account_sub_signed_in_as, it) } ?: stringResource(R.string.account_sub_signed_in)
    AuthState.SigningIn -> stringResource(R.string.account_sub_signing_in)
    is AuthState.Failed -> stringResource(R.string.account_sub_not_signed)
    // Failed shares the plain not-signed-in subtitle and does not show the reason; only SignedOut
    // gets the prompt, and a SignedIn with a null login falls back to the generic signed-in text.
    AuthState.SignedOut -> stringResource(R.string.account_sub_prompt)
}

@Composable
fun AccountScreen(settingsVm: SettingsViewModel, onBack: () -> Unit) {
    // Opening this screen counts as its first view for the tutorial.
    val coord = LocalTutorialCoordinator.current
    // Keyed on Unit, so the request runs when the screen enters composition and not again on
    // recomposition.
    LaunchedEffect(Unit) { coord.requestFirstView("account") }
    // These collectors pause when the lifecycle drops below STARTED, so the values shown are the
    // latest once the screen is visible again.
    val auth by settingsVm.auth.collectAsStateWithLifecycle()
    val sync by settingsVm.sync.collectAsStateWithLifecycle()
    val cloudEnabled by settingsVm.cloudSyncEnabled.collectAsStateWithLifecycle()
    val accent = LocalReloAccent.current.accent

    // The outer column scrolls as a whole, which keeps the lower sync controls reachable on short
    // screens.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Header(stringResource(R.string.account_title), onBack)
        Column(Modifier.padding(horizontal = 20.dp)) {
            // The anchor key must match the id the tutorial coordinator targets, or the tutorial
            // has nothing to point at.
            Text(stringResource(R.string.account_blurb), Modifier.tutorialAnchor("account.dataNote"), color = Palette.muted, fontSize = 13.sp)
            Spacer(Modifier.height(16.dp))

            if (auth is AuthState.SignedIn) {
                // The explicit cast is needed because auth is a delegated property, which Kotlin
                // will not smart-cast even after the is-check.
                val login = (auth as AuthState.SignedIn).login
                Text(
                    login?.let { stringResource(R.string.signed_in_as, it) } ?: stringResource(R.string.signed_in),
                    color = Palette.ok, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(12.dp))
                OutlinedButton(onClick = { settingsVm.signOut() }) { Text(stringResource(R.string.sign_out)) }
            } else {
                val signingIn = auth is AuthState.SigningIn
                // The button is disabled both when sign-in isn't configured and while a sign-in is
                // already running, so a second tap cannot start a parallel request.
                Button(
                    onClick = { settingsVm.signIn() },
                    modifier = Modifier.tutorialAnchor("account.signIn"),
                    enabled = settingsVm.isConfigured && !signingIn,
                    colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = Palette.bg),
                ) { Text(if (signingIn) stringResource(R.string.signing_in) else stringResource(R.string.sign_in_with_zaldavio)) }
                // Shown when sign-in isn't configured in this build.
                if (!settingsVm.isConfigured) {
                    Spacer(Modifier.height(6.dp))
                    Text(stringResource(R.string.sign_in_not_configured), color = Palette.muted, fontSize = 12.sp)
                }
                // Only reachable when not signed in, so a failure message never shows beside a
                // signed-in login.
                val failure = auth as? AuthState.Failed
                if (failure != null) {
                    Spacer(Modifier.height(6.dp))
                    Text(stringResource(authFailureText(failure.reason)), color = Palette.crit, fontSize = 12.sp)
                }
            }

            Spacer(Modifier.height(20.dp))
            // The toggle still shows the stored cloudEnabled value when signed out, but it can't
            // be changed until auth is SignedIn.
            ToggleRow(
                stringResource(R.string.cloud_sync),
                stringResource(if (auth is AuthState.SignedIn) R.string.cloud_sync_on_sub else R.string.cloud_sync_off_sub),
                cloudEnabled,
                enabled = auth is AuthState.SignedIn,
                onChange = { settingsVm.setCloudSyncEnabled(it) },
            )
            Spacer(Modifier.height(14.dp))
            // Disabled during Syncing so a second manual sync cannot start over a running one.
            OutlinedButton(
                onClick = { settingsVm.syncNow() },
                enabled = auth is AuthState.SignedIn && sync !is SyncState.Syncing,
            ) { Text(stringResource(R.string.sync_now)) }
            Spacer(Modifier.height(8.dp))
            Text(syncStatusText(sync), color = syncStatusColor(sync), fontSize = 12.sp)
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * For Done with synced 5, alreadySynced 2 and failed 1, the three-count string gets 5, 2, 1; with
 * failed 0 the shorter string gets only 5 and 2.
 */
@Composable
private fun syncStatusText(state: SyncState): String = when (state) {
    SyncState.Idle -> stringResource(R.string.sync_idle)
    SyncState.Syncing -> stringResource(R.string.sync_syncing)
    is SyncState.Done -> if (state.failed > 0) stringResource(R.string.sync_done_failed, state.synced, state.alreadySynced, state.failed) else stringResource(R.string.sync_done, state.synced, state.alreadySynced)
    is SyncState.Error -> stringResource(syncFailureText(state.failure))
}

/**
 * A Done with any failures shows warn rather than ok; Idle and Syncing both fall through to muted.
 */
@Composable
private fun syncStatusColor(state: SyncState): Color = when (state) {
    is SyncState.Error -> Palette.crit
    is SyncState.Done -> if (state.failed > 0) Palette.warn else Palette.ok
    else -> Palette.muted
}

// Failure codes from the domain are mapped here to localized messages.
fun authFailureText(r: AuthFailure): Int = when (r) {
    // Returns a resource ID, not text, so it can be called outside composition; callers resolve it
    // with stringResource.
    AuthFailure.UNKNOWN -> R.string.auth_err_unknown
}

/**
 * Every SyncFailure value has its own message, and with no else branch a new value has to be added
 * here before the code compiles.
 */
fun syncFailureText(f: SyncFailure): Int = when (f) {
    SyncFailure.NOT_SIGNED_IN -> R.string.sync_err_not_signed_in
    SyncFailure.NO_ACCOUNT -> R.string.sync_err_no_account
    SyncFailure.SIGN_IN_EXPIRED -> R.string.sync_err_sign_in_expired
    SyncFailure.SERVER -> R.string.sync_err_server
    SyncFailure.TRANSPORT -> R.string.sync_err_transport
    SyncFailure.UNREADABLE -> R.string.sync_err_unreadable
    SyncFailure.UNKNOWN -> R.string.sync_err_unknown
}
