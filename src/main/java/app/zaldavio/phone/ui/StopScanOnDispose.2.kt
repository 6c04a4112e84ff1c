package app.zaldavio.phone.ui

import androidx.compose.runtime.DisposableEffectResult
import app.zaldavio.phone.WheelSessionViewModel

/** Stops the wheel scan when the effect is disposed. */
class StopScanOnDispose(
    private val vm: WheelSessionViewModel,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        vm.stopScan()
    }
}
