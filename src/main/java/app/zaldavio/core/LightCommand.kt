/*
 * Packs a motion state, a turn state and an intensity into a fixed four-byte payload: version byte
 * 1, two state codes from 0 to 3, then intensity scaled to 0–255.
 */
package app.zaldavio.core

import kotlin.math.roundToInt

data class LightCommand(
    val motionState: MotionState,
    val turnState: TurnState,
    val intensity: Double,   // 0.0..1.0 Lichtstärke
) {
    /// Codiert in 4-Byte-Payload.
    /// Format: [version, motion(0-3), turn(0-3), intensity(0-255)]
    fun encode(): ByteArray {
        val motionByte = when (motionState) {
            MotionState.PARKED -> 0
            MotionState.IDLE -> 1
            MotionState.ACCELERATING -> 2
            MotionState.BRAKING -> 3
        }
        val turnByte = when (turnState) {
            TurnState.NONE -> 0
            TurnState.LEFT -> 1
            TurnState.RIGHT -> 2
            TurnState.HAZARD -> 3
        }
        // NaN is replaced because coerceIn would keep it and roundToInt throws on NaN.
        val w = if (intensity.isNaN() || intensity.isInfinite()) 0.0 else intensity
        // For example, 0.5 gives 127.5, which rounds to 128. toByte keeps the bits, so 255 is
        // stored as -1.
        val intensityByte = (w.coerceIn(0.0, 1.0) * 255).roundToInt().toByte()
        return byteArrayOf(1, motionByte.toByte(), turnByte.toByte(), intensityByte)
    }
}
