/*
 * Supplies two muted text labels, skip and back, read from string resources; both extend RowScope,
 * so callers can place them only inside a Row.
 */
package app.zaldavio.phone.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.zaldavio.phone.R
import app.zaldavio.phone.ui.theme.Palette

@Composable
internal fun RowScope.OnboardingSkipLabel() {
    // Text resolves through stringResource, so it follows the current locale, and is coloured with
    // Palette.muted.
    Text(stringResource(R.string.onboarding_skip), color = Palette.muted)
}

@Composable
internal fun RowScope.OnboardingBackLabel() {
    Text(stringResource(R.string.onboarding_back), color = Palette.muted)
}
