package app.zaldavio.core

import kotlin.ranges.coerceIn

/**
 * The rig screen-brightness wire contract: a raw `10..255` value mapped linearly onto a 0–100
 * app-facing percentage ([percent]/[rawByte]).
 */
object DisplayBrightnessScale {

    /** Version of this scale. */
    const val VERSION: Int = 1

    /** Lowest raw value. */
    const val FLOOR: Int = 10
    /** Highest raw value (8-bit). */
    const val CEILING: Int = 255
    /**
     * 245.0, kept as a Double so the percent maths below does not become integer division.
     */
    private const val SPAN: Double = CEILING - FLOOR.toDouble()

    /** App percent (clamped 0..100) → raw byte (10..255), rounding half-up:
     *  `raw = round(10 + p·245/100)`, so 0% → 10 and 100% → 255. */
    fun rawByte(percent: Double): Int {
        val p = percent.coerceIn(0.0, 100.0)
        // For example, 50% gives 10 + 122.5 = 132.5, which rounds to 133.
        return halfUp(FLOOR + p * SPAN / 100.0)
    }

    /** Raw byte (clamped to 10..255) → app percent 0..100, rounded half-up to a whole number. */
    fun percent(raw: Int): Double {
        val b = raw.coerceIn(FLOOR, CEILING)
        // For example, raw 133 gives 123 / 245 · 100 ≈ 50.2, which rounds to 50, so 50% survives a
        // round trip.
        return halfUp(((b - FLOOR) / SPAN) * 100.0).toDouble()
    }

    /** Encode a raw brightness value to the wire value `[0x01, raw]`, raw clamped to 10..255. */
    fun encode(raw: Int): ByteArray = byteArrayOf(0x01, raw.coerceIn(FLOOR, CEILING).toByte())

    /** Parse a notified value back to the raw brightness: `[version, raw]` → `raw`; a bare 1-byte
     *  value → that byte; null for an empty value. */
    fun parseWireValue(bytes: ByteArray): Int? = when  {
        // Masking with 0xFF reads the byte as unsigned, so 0xFF is 255, not -1. The leading
        // version byte and any extra bytes are ignored.
        bytes.size >= 2 -> bytes[1].toInt() and 0xFF
        bytes.size == 1 -> bytes[0].toInt() and 0xFF
        else -> null
        }

    /**
     * floor(x + 0.5) sends an exact .5 upward, for example 132.5 to 133.
     */
    private fun halfUp(x: Double) = kotlin.math.floor(x + 0.5).toInt()
}
