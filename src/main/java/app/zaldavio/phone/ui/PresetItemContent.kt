package app.zaldavio.phone.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import app.zaldavio.core.LightScenePreset
import app.zaldavio.core.LightingMode
import app.zaldavio.core.LightingPrefs

/**
 * Item content of the effects grid: renders one [PresetTile] per preset, marking it
 * active when it is the static preset in STATIC mode and previewing when it is the
 * previewed preset in REACTIVE mode.
 */
class PresetItemContent(
    private val items: List<LightScenePreset>,
    private val prefs: LightingPrefs,
    private val previewingId: String?,
    private val onTap: (LightScenePreset) -> Unit,
    private val onStar: (LightScenePreset) -> Unit,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index comes from the grid and must lie within items.
        val preset = items[index]
        // The match is by id, not by instance, so a preset with the same id counts as active.
        val isActive = prefs.mode == LightingMode.STATIC && prefs.getStaticPreset().id == preset.id
        // The two mode checks exclude each other, so a tile is never both active and previewing.
        val isPreviewing = prefs.mode == LightingMode.REACTIVE && previewingId == preset.id
        PresetTile(
            preset = preset,
            selected = isActive,
            previewing = isPreviewing,
            favorite = prefs.isFavourite(preset),
            onClick = { onTap(preset) },
            onStar = { onStar(preset) },
        )
    }
}
