/*
 * Supplies the label content for the heart-rate strap screen's stop action as one localized Text.
 */
package app.zaldavio.phone.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.zaldavio.phone.R

/**
 * Shares the R.string.stop resource with devicesScreenStopLabel, so both show the same text.
 */
internal val hrStrapScreenStopLabel: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.stop)) }
