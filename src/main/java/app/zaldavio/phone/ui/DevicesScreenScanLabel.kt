/*
 * Supplies the label content for a scan action as one Text showing the localized scan string.
 */
package app.zaldavio.phone.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.zaldavio.phone.R

/**
 * Kept as a value so callers can pass it straight into a RowScope content slot.
 */
internal val devicesScreenScanLabel: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.scan)) }
