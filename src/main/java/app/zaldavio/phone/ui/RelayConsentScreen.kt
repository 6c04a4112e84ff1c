/*
 * Draws the heart-rate relay settings from two values the caller passes in, a consent and a
 * capability, and holds no state of its own. The switch's checked state comes from
 * RelayConsent.consented(consent), and a tap only reports the new value through onSetEnabled, so
 * the switch moves only once the caller recomposes with an updated consent. The capability decides
 * which notes appear below: a waiting line when RelayConsent reports consent without availability,
 * and an explanation block whenever the capability is not READY.
 */
package app.zaldavio.phone.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.zaldavio.core.RelayConsent
import app.zaldavio.phone.R
import app.zaldavio.phone.ui.theme.Palette

/** Heart-rate relay: the opt-in switch and a plain account of what the relay is still waiting for. */
@Composable
fun RelayConsentScreen(
    consent: RelayConsent.Consent,
    capability: RelayConsent.Capability,
    onSetEnabled: (Boolean) -> Unit,
    onBack: () -> Unit,
) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Header(stringResource(R.string.relay_title), onBack)
        Column(Modifier.padding(horizontal = 20.dp)) {
            Text(stringResource(R.string.relay_what), color = Palette.muted, fontSize = 13.sp)
            Spacer(Modifier.height(16.dp))
            ToggleRow(
                title = stringResource(R.string.relay_toggle),
                sub = stringResource(R.string.relay_toggle_sub),
                checked = RelayConsent.consented(consent),
                onChange = onSetEnabled,
            )
            // Shown only when RelayConsent.consentedButUnavailable returns true for this consent
            // and capability pair; the decision is made there, not in this screen.
            if (RelayConsent.consentedButUnavailable(consent, capability)) {
                Text(stringResource(R.string.relay_consented_waiting), color = Palette.warn, fontSize = 12.sp)
                Spacer(Modifier.height(8.dp))
            }
            Text(stringResource(R.string.relay_privacy), color = Palette.muted, fontSize = 12.sp)

            // Every capability except READY shows this block, whatever the consent.
            if (capability != RelayConsent.Capability.READY) {
                Spacer(Modifier.height(22.dp))
                SettingsSectionLabel(stringResource(R.string.relay_honest_title))
                Text(stringResource(R.string.relay_honest), color = Palette.text, fontSize = 13.sp)
                Spacer(Modifier.height(8.dp))
                // AWAITING_ENCRYPTION gets the encryption text, and every other capability that
                // reaches this branch, meaning any value other than READY and AWAITING_ENCRYPTION,
                // gets the alert text.
                Text(
                    stringResource(
                        if (capability == RelayConsent.Capability.AWAITING_ENCRYPTION) {
                            R.string.relay_unavailable_encryption
                        } else {
                            R.string.relay_unavailable_alert
                        },
                    ),
                    color = Palette.muted,
                    fontSize = 12.sp,
                )
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * The arrow mirrors in right-to-left layouts. The back string gives screen readers a localized
 * label.
 */
@Composable
private fun RelayConsentBackIcon() {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(R.string.back),
        tint = Palette.text,
    )
}
