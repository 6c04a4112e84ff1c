/*
 * A close button kept as a composable object. Each click first cancels any light preview through
 * the shared coordinator, then runs the caller's close callback.
 */
package app.zaldavio.phone.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import app.zaldavio.core.LightPreviewCoordinator

/**
 * Close action of LightingScreen: cancels any running light preview, then closes.
 */
internal class CloseButton(
    private val coordinator: LightPreviewCoordinator,
    private val onClose: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The cancel call comes before onClose, so the preview is stopped before the caller's
        // close logic runs.
        IconButton(
            onClick = {
                coordinator.cancel()
                onClose()
            },
            content = { Icon(Icons.Filled.Close, contentDescription = "Close") },
        )
    }
}
