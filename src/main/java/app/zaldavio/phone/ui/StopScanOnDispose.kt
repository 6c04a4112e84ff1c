package app.zaldavio.phone.ui

import androidx.compose.runtime.DisposableEffectResult
import app.zaldavio.phone.charger.ChargerViewModel

/**
 * DisposableEffect cleanup for the katas adopt screen: stops the charger scan
 * when the effect leaves composition.
 */
class StopScanOnDispose(
    private val chargerVm: ChargerViewModel,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change, stopping the scan.
     */
    override fun dispose() = chargerVm.stopScan()
}
