/*
 * Supplies the label content for forgetting the heart-rate strap as one Text showing its localized
 * string.
 */
package app.zaldavio.phone.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.zaldavio.phone.R

/**
 * The RowScope receiver fits this into a Material3 Button content slot.
 */
internal val hrStrapScreenForgetLabel: @Composable RowScope.() -> Unit =
    { Text(stringResource(R.string.hr_strap_forget)) }
