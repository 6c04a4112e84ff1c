/*
 * Keeps five plain text labels for row-shaped content slots, each stored once as a lambda so
 * callers can reuse the same instance. Each label reads its string resource when composed, so the
 * shown text follows the device locale.
 */
package app.zaldavio.phone.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import app.zaldavio.phone.R

internal object ComposableSingletonsKatasAdoptScreen {
    /**
     * Without an explicit colour or size, Material3 Text takes its style and colour from the
     * enclosing slot, such as the button it fills.
     */
    internal val forgetLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.katas_forget))
    }

    internal val stopLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.stop))
    }

    internal val disconnectLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.katas_disconnect))
    }

    internal val scanLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.katas_scan))
    }

    internal val connectLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.katas_connect))
    }
}
