/*
 * Shows the relay consent screen from a RelayConsentStore; each toggle maps true to GRANTED and
 * false to DECLINED, then saves that value to the store and mirrors it in local state so the
 * screen redraws.
 */
package app.zaldavio.phone.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

import app.zaldavio.core.RelayConsent
import app.zaldavio.phone.RelayConsentStore

/**
 * The relay consent screen, backed by the persisted [RelayConsentStore].
 */
@Composable
fun RelayConsentRoute(onBack: () -> Unit) {
    val context = LocalContext.current
    val store = remember { RelayConsentStore(context) }
    // The stored consent is read only on first composition; later changes come only through the
    // toggle handler below.
    val state = remember { mutableStateOf(store.consent) }
    RelayConsentScreen(
        consent = state.value,
        capability = store.capability,
        onSetEnabled = { enabled ->
            val next = if (enabled) RelayConsent.Consent.GRANTED else RelayConsent.Consent.DECLINED
            store.consent = next
            state.value = next
        },
        onBack = onBack,
    )
}
