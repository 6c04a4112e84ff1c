package app.zaldavio.core

/**
 * One effect slot: effect id, colour and intensity, each sent as one byte.
 */
data class EffectSlot(
    val fx: Int,
    val r: Int,
    val g: Int,
    val b: Int,
    val intensity: Int
) {
    /**
     * Each value keeps its low 8 bits; 256 would be sent as 0.
     */
    val bytes: ByteArray get() = byteArrayOf(fx.toByte(), r.toByte(), g.toByte(), b.toByte(), intensity.toByte())
}
