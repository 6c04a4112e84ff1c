/*
 * Supplies the label content for a disconnect action as one Text showing the localized disconnect
 * string.
 */
package app.zaldavio.phone.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.zaldavio.phone.R

/**
 * The RowScope receiver matches the content slot type that Material3 Button takes.
 */
internal val devicesScreenDisconnectLabel: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.disconnect)) }
