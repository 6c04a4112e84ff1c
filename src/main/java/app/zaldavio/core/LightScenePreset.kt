/*
 * Describes a named scene for a picker and turns it into an eight-slot effect configuration. A
 * stored full configuration is preferred over one built by repeating the single preview effect.
 */
package app.zaldavio.core

/** Ein benannter Vorschau-Wert für das Szenen-Modal. */
data class LightScenePreset(
    val id: String,
    val name: String,
    val iconKey: String,
    val preview: LightPreview,
    val fullConfig: EffectConfig? = null,
) {
    /** Gespeicherte Konfiguration oder die Vorschau gleichmäßig auf alle 8 Slots verteilt. */
    fun uniformConfig(): EffectConfig {
        // When fullConfig is set, the preview fields are not used here.
        fullConfig?.let { return it }
        val slot = EffectSlot(preview.effectId, preview.r, preview.g, preview.b, preview.intensity)
        // All eight list entries refer to the same slot instance.
        return EffectConfig(List(8) { slot })
    }

    /**
     * Every entry here leaves fullConfig null and intensity at its default of 200. So for these
     * scenes, uniformConfig always builds eight identical slots from the preview.
     */
    companion object {
        /** Auswahl vordefinierter Szenen. */
        val all: List<LightScenePreset> = listOf(
            LightScenePreset("solid-white", "Cruise", "circle", LightPreview(0, 255, 255, 255)),
            LightScenePreset("rainbow", "Rainbow", "rainbow", LightPreview(9, 255, 0, 0)),
            LightScenePreset("colorloop", "Flow", "flow", LightPreview(8, 0, 128, 255)),
            LightScenePreset("breathe", "Breathe", "wind", LightPreview(2, 0, 200, 255)),
            LightScenePreset("fire", "Fire", "flame", LightPreview(66, 255, 80, 0)),
            LightScenePreset("pacifica", "Ocean", "waves", LightPreview(101, 0, 120, 200)),
            LightScenePreset("twinkle", "Twinkle", "sparkles", LightPreview(74, 180, 120, 255)),
            LightScenePreset("strobe", "Strobe", "bolt", LightPreview(23, 255, 255, 255)),
            LightScenePreset("pride", "Pride", "flag", LightPreview(63, 255, 0, 128)),
        )
    }
}
