/*
 * Keeps one shared composable lambda that draws the localized reset-all text in the muted palette
 * color at 14 sp.
 */
package app.zaldavio.phone.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import app.zaldavio.phone.R
import app.zaldavio.phone.ui.theme.Palette

/**
 * The lambda is created once when the object initializes, so every caller gets the same instance
 * instead of a new one each time.
 */
internal object ComposableSingletonsTutorialsListScreenKt {
    // Label of the "reset all tutorials" text button
    internal val resetAllLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.tutorials_reset_all), color = Palette.muted, fontSize = 14.sp)
    }
}
