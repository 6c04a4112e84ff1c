package app.zaldavio.phone.settings

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * UI-state holder for [AppearanceSettings].
 *
 * [themeName] mirrors the store. Updates write through immediately.
 */
class AppearanceSettingsUiState(
    private val store: AppearanceSettings,
) {
    /**
     * Seeded once from the store; writes to the store that bypass this holder never reach the
     * flow.
     */
    private val _theme = MutableStateFlow(store.themeName)
    val themeName: StateFlow<String> = _theme.asStateFlow()

    fun setThemeName(name: String) {
        store.themeName = name
        _theme.value = name
    }
}
