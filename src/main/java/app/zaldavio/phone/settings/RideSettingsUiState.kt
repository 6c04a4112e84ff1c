/*
 * Mirrors two of the ride toggles as StateFlows seeded from the store at construction. Each setter
 * writes the store before publishing, so collectors see a value only after the store has taken it.
 */
package app.zaldavio.phone.settings

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Compose-side holder for [RideSettings] so screens can react to changes. */
class RideSettingsUiState(private val store: RideSettings) {

    private val _speedCal = MutableStateFlow(store.speedCalibrationEnabled)
    val speedCalibrationEnabled: StateFlow<Boolean> = _speedCal.asStateFlow()

    private val _gpsTracking = MutableStateFlow(store.gpsTrackingEnabled)
    val gpsTrackingEnabled: StateFlow<Boolean> = _gpsTracking.asStateFlow()

    /**
     * Changes made to the store outside these setters do not reach the flows.
     */
    fun setSpeedCalibrationEnabled(enabled: Boolean) {
        store.speedCalibrationEnabled = enabled
        _speedCal.value = enabled
    }

    fun setGpsTrackingEnabled(enabled: Boolean) {
        store.gpsTrackingEnabled = enabled
        _gpsTracking.value = enabled
    }
}
