/*
 * Supplies the label content for starting a heart-rate strap scan as one localized Text.
 */
package app.zaldavio.phone.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.zaldavio.phone.R

/**
 * Reads R.string.hr_strap_scan rather than the devices screen's R.string.scan resource.
 */
internal val hrStrapScreenScanLabel: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.hr_strap_scan)) }
