package app.zaldavio.core

/** Einzelner Effekt für die Vorschau; [effectConfigBlob] legt ihn auf alle 8 Slots. */
data class LightPreview(
    val effectId: Int,
    val r: Int,
    val g: Int,
    val b: Int,
    val intensity: Int = 200,
) {
    /**
     * Builds a new config on each call, with the same slot repeated eight times.
     */
    fun effectConfigBlob(): ByteArray {
        val slot = EffectSlot(effectId, r, g, b, intensity)
        return EffectConfig(List(8) { slot }).encode()
    }
}
