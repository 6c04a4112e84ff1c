/*
 * Holds composable lambdas created once in a singleton object, so callers can pass the same
 * instances into content slots instead of building new lambdas on each composition. It supplies a
 * settings icon twice, two bold row labels and a stop glyph. The values share no state. Each one
 * reads its string resources and Palette colours only when it is composed.
 */
package app.zaldavio.phone.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.zaldavio.phone.R
import app.zaldavio.phone.ui.theme.Palette

internal object ComposableSingletonsHudTopBar {
    /**
     * The content description comes from a string resource, so screen readers announce the button
     * and follow the device locale; the muted tint sets it apart from the label text.
     */
    internal val settingsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Settings,
            contentDescription = stringResource(R.string.hud_settings),
            tint = Palette.muted
        )
    }

    /**
     * The RowScope receiver lets this fill row-shaped content slots. Keep its 12 sp SemiBold style
     * matched with katasLabel.
     */
    internal val lightsLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.ctl_lights),
            color = Palette.text,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    /**
     * Uses the same Palette.text colour as lightsLabel, so changing the colour in only one of them
     * makes the pair look uneven.
     */
    internal val katasLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.hud_katas),
            color = Palette.text,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    /**
     * This is identical to settingsIcon but is a separate instance, so an edit to one does not
     * reach the other.
     */
    internal val settingsIconCopy: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Settings,
            contentDescription = stringResource(R.string.hud_settings),
            tint = Palette.muted
        )
    }

    /**
     * The glyph is drawn at 11 dp in Palette.text, the colour the labels use.
     */
    internal val stopGlyph: @Composable () -> Unit = {
        StopGlyph(11.dp, Palette.text)
    }
}
