package app.zaldavio.phone.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.zaldavio.core.UtosAuthConfig
import app.zaldavio.phone.R
import app.zaldavio.phone.settings.AuthState
import app.zaldavio.phone.settings.SettingsViewModel
import app.zaldavio.phone.ui.theme.LocalReloAccent
import app.zaldavio.phone.ui.theme.Palette

/**
 * Entry gate with two doors, in order of prominence:
 *
 * 1) **Sign up** (accent-filled, primary) — opens the utos sign-up in the
 *    system browser.
 * 2) **Sign in** (accent outline, secondary) — starts the sign-in flow.
 *
 * "Skip — offline only" is tertiary and hands control to [onSkip].
 */
@Composable
fun EntryDoorsScreen(
    settingsVm: SettingsViewModel,
    onSkip: () -> Unit,
) {
    val context = LocalContext.current
    val accent = LocalReloAccent.current.accent
    // Collection pauses while the lifecycle is below STARTED. The latest value is shown when it
    // resumes.
    val authState by settingsVm.auth.collectAsStateWithLifecycle()
    // Set once the sign-up page has been opened; shows a cue to sign in
    // afterwards.
    var handedOff by rememberSaveable { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().background(Palette.bg).padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // This and the weight spacer below split the leftover height equally, which centres the
        // header block above the buttons.
        Spacer(Modifier.weight(1f))
        // Clip precedes background so the fill takes the 34dp corners, and the border reuses the
        // same shape so the outline matches.
        Box(
            Modifier
                .size(132.dp)
                .clip(RoundedCornerShape(34.dp))
                .background(Palette.panel)
                .border(1.5.dp, accent.copy(alpha = 0.5f), RoundedCornerShape(34.dp)),
            contentAlignment = Alignment.Center,
        ) { Text("🌯", fontSize = 64.sp) }

        Spacer(Modifier.height(22.dp))
        Text(
            stringResource(R.string.entry_title),
            color = Palette.text,
            fontSize = 30.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(22.dp))
        Text(
            stringResource(R.string.entry_free_safety),
            color = Palette.muted,
            fontSize = 15.sp,
            textAlign = TextAlign.Center,
        )

        if (handedOff) {
            Spacer(Modifier.height(22.dp))
            Text(
                stringResource(R.string.entry_signup_handed_off),
                color = accent,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
        }

        // Only the Failed state shows a message. Both this and the hand-off cue can appear
        // together.
        val failed = authState as? AuthState.Failed
        if (failed != null) {
            Spacer(Modifier.height(12.dp))
            Text(
                stringResource(authFailureText(failed.reason)),
                color = Palette.warn,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
            )
        }

        Spacer(Modifier.weight(1f))

        // Sign-up — primary, opens the sign-up page in the browser.
        Text(
            stringResource(R.string.entry_signup),
            Modifier
                .fillMaxWidth()
                .heightIn(min = 54.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(accent)
                .clickable {
                    // LocalContext may not be an Activity, and starting an activity from a
                    // non-Activity context needs FLAG_ACTIVITY_NEW_TASK. If startActivity throws,
                    // the next line is skipped and the sign-in cue stays hidden.
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(UtosAuthConfig.signUpURL))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                    // Set only after the browser launch returns. Being saveable, it survives
                    // rotation, so the cue is still shown on return.
                    handedOff = true
                }
                .padding(vertical = 15.dp),
            color = Palette.bg,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(12.dp))
        // Sign-in — secondary. Disabled while a flow is in flight.
        val signingIn = authState is AuthState.SigningIn
        // Clip comes before clickable so the ripple follows the rounded shape. Padding comes after
        // it so the whole 54dp area takes taps. Disabling during SigningIn stops a second tap from
        // starting another flow.
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 54.dp)
                .clip(RoundedCornerShape(16.dp))
                .border(1.5.dp, accent.copy(alpha = 0.6f), RoundedCornerShape(16.dp))
                .clickable(enabled = !signingIn) { settingsVm.signIn() }
                .padding(vertical = 15.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Spinner and gap are added only while signing in. The row is centred, so the label
            // shifts right by 12dp (half of 16 + 8).
            if (signingIn) {
                CircularProgressIndicator(
                    Modifier.size(16.dp), color = accent, strokeWidth = 2.dp,
                )
                Spacer(Modifier.size(8.dp))
            }
            Text(
                stringResource(R.string.entry_signin),
                color = Palette.text,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Spacer(Modifier.height(12.dp))
        // Skip — tertiary.
        Text(
            stringResource(R.string.entry_skip),
            Modifier.fillMaxWidth().clickable { onSkip() }.padding(vertical = 10.dp),
            color = Palette.muted,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
        )

        Spacer(Modifier.height(8.dp))
        Text(
            stringResource(R.string.entry_your_data),
            color = Palette.muted,
            fontSize = 11.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(24.dp))
    }
}
