/*
 * Draws a back-arrow icon, tinted with the palette text colour and labelled with the back string
 * resource for accessibility.
 */
package app.zaldavio.phone.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.zaldavio.phone.R
import app.zaldavio.phone.ui.theme.Palette

@Composable
private fun LightingBackIcon() {
    // The auto-mirrored arrow flips in right-to-left layouts, so it follows the reading direction
    // with no extra code.
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(R.string.back),
        tint = Palette.text,
    )
}
