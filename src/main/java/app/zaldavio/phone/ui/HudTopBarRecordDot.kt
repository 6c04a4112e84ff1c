/*
 * Holds a parameterless composable that draws RecordDotGlyph, passing 12 dp and Palette.crit.
 */
package app.zaldavio.phone.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import app.zaldavio.phone.ui.theme.Palette

internal val hudTopBarRecordDot: @Composable () -> Unit = {
    RecordDotGlyph(12.dp, Palette.crit)
}
