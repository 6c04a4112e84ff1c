/*
 * Keeps one shared composable lambda that shows the localized find-wheel text with default Text
 * styling.
 */
package app.zaldavio.phone.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.zaldavio.phone.R

/**
 * Its RowScope receiver matches the content slot of a row-based button, so the value can be passed
 * directly as that button's content.
 */
internal object ComposableSingletonsWheelBmsScreenKt {
    // Label of the "find wheel" outlined button
    internal val findWheelLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.bms_find_wheel))
    }
}
