/*
 * Wraps a LightAutomationSettings store in a StateFlow seeded once at construction.
 * setLightAutomation writes the store first, then publishes the same config, so the flow changes
 * only through this setter.
 */
package app.zaldavio.phone.settings

import app.zaldavio.core.LightAutomation

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Compose-side holder that exposes [LightAutomationSettings] as a [StateFlow]. */
class LightAutomationSettingsUiState(private val store: LightAutomationSettings) {

    private val _config = MutableStateFlow(store.lightAutomation)
    val lightAutomation: StateFlow<LightAutomation> = _config.asStateFlow()

    fun setLightAutomation(config: LightAutomation) {
        store.lightAutomation = config
        _config.value = config
    }
}
