/*
 * Supplies the label content for a stop action as one Text showing the localized stop string.
 */
package app.zaldavio.phone.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.zaldavio.phone.R

/**
 * Uses the same R.string.stop resource as the HR strap screen's stop label.
 */
internal val devicesScreenStopLabel: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.stop)) }
