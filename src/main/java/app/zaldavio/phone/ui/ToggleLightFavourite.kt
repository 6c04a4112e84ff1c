/*
 * Exposes the view model's favourite toggle as a preset callback whose type matches
 * PresetItemContent's onStar. Each call forwards its preset unchanged.
 */
package app.zaldavio.phone.ui

import app.zaldavio.core.LightScenePreset
import app.zaldavio.phone.WheelSessionViewModel

/** Forwards to [WheelSessionViewModel.toggleLightFavourite]. */
internal class ToggleLightFavourite(private val viewModel: WheelSessionViewModel) : (LightScenePreset) -> Unit {
    override fun invoke(preset: LightScenePreset) = viewModel.toggleLightFavourite(preset)
}
