package app.zaldavio.phone.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import app.zaldavio.phone.R

/**
 * Each label is read through stringResource during composition, so the text follows the current
 * locale.
 */
internal object `ComposableSingletons$KatasAdoptScreenKt` {
    /**
     * The RowScope receiver fits row content slots, such as a button's content.
     */
    internal val lambda_1: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.katas_forget))
    }

    internal val lambda_2: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.stop))
    }

    internal val lambda_3: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.katas_disconnect))
    }

    internal val lambda_4: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.katas_scan))
    }

    internal val lambda_5: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.katas_connect))
    }
}
