package app.zaldavio.phone.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.zaldavio.phone.R
import app.zaldavio.phone.ui.theme.Palette

/**
 * The arrow mirrors in right-to-left layouts. The back string gives screen readers a localized
 * label.
 */
@Composable
private fun `lambda-1`() {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(R.string.back),
        tint = Palette.text,
    )
}
