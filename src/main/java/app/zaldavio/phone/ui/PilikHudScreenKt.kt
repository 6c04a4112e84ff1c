package app.zaldavio.phone.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.zaldavio.phone.R
import app.zaldavio.phone.ui.theme.Palette

/**
 * The tint is set explicitly instead of taking the surrounding content color.
 */
@Composable
private fun `lambda-1`() {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(R.string.back),
        tint = Palette.text,
    )
}

/**
 * No color is passed, so these labels take whatever content color encloses them.
 */
@Composable
private fun RowScope.`lambda-2`() {
    Text(stringResource(R.string.stop))
}

@Composable
private fun RowScope.`lambda-3`() {
    Text(stringResource(R.string.pilik_scan))
}

@Composable
private fun RowScope.`lambda-4`() {
    Text(stringResource(R.string.pilik_disconnect))
}
