/*
 * Draws a back-arrow icon tinted with the palette text colour, using the back string resource as
 * its accessibility description.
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
private fun RideAlarmBackIcon() {
    // The image vector is passed positionally, as Icon's first parameter.
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(R.string.back),
        tint = Palette.text,
    )
}
