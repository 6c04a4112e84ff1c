package app.zaldavio.core

/**
 * Lighting preferences: mode, favourites, the pinned static preset and the signals / brake toggles.
 */
data class LightingPrefs(
    val mode: LightingMode = LightingMode.REACTIVE,
    /** The pinned Static-mode preset id. null → follow the first favourite. */
    val staticPresetId: String? = null,
    val favouriteIds: Set<String> = emptySet(),
    /** Turn-signal outputs into the light effect (bit 1). */
    val signalsEnabled: Boolean = true,
    /** Brake-light outputs into the light effect (bit 2). */
    val brakeEnabled: Boolean = true,
    /** Reactive-mode state: the effect kept from the last committed preview. */
    val reactive: Reactive = Reactive(),
) {
    /** [selectedEffectId] is the preset id of the applied Reactive effect; null until one is kept. */
    data class Reactive(val selectedEffectId: String? = null)

    /** All presets, default order. */
    val allPresets: List<LightScenePreset> get() = LightScenePreset.all

    /** Packs mode and toggles into the lightFlags bits:
     *  bit0 = static mode, bit1 = signals, bit2 = brake. */
    fun lightFlags(mode: LightingMode): Int {
        // Example: STATIC with signals on and brake off gives 0x01 or 0x02 = 3. REACTIVE with both
        // on gives 6.
        var f = 0
        if (mode == LightingMode.STATIC) f = f or 0x01
        if (signalsEnabled) f = f or 0x02
        if (brakeEnabled)   f = f or 0x04
        return f
    }

    /** True if [preset] is a favourite. */
    fun isFavourite(preset: LightScenePreset): Boolean = preset.id in favouriteIds

    /** Adds or removes [preset] from favourites. */
    fun toggleFavourite(preset: LightScenePreset): LightingPrefs = copy(
        favouriteIds = if (preset.id in favouriteIds) favouriteIds - preset.id else favouriteIds + preset.id,
    )

    /** Favourites in default order. */
    fun getFavouritePresets(): List<LightScenePreset> =
        allPresets.filter { it.id in favouriteIds }

    /**
     * The preset rendered in Static mode: an explicit pin wins if it is among the current presets,
     * else the first favourite, else the first preset.
     */
    fun getStaticPreset(): LightScenePreset {
        // A pinned id that is no longer among the presets is ignored, not returned.
        staticPresetId?.let { id -> allPresets.firstOrNull { it.id == id }?.let { return it } }
        // Favourite ids without a matching preset are skipped by the filter. all[0] throws if the
        // preset list is empty.
        return getFavouritePresets().firstOrNull() ?: LightScenePreset.all[0]
    }

}
