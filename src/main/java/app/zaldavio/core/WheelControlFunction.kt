package app.zaldavio.core

/**
 * Wheel control function codes. Commands are three bytes:
 * [0x01, function byte, value byte].
 */
enum class WheelControlFunction(val rawValue: Int) {
    HEADLIGHT(0x01),
    DRL(0x02),
    HORN(0x03),
    TURN(0x04),
    IDENTIFY(0x05);

    /** The value byte for [on]; HORN always sends 0. */
    fun controlValue(on: Boolean): Int = when (this) {
        // HORN sends 0 whether on or off, so both encode calls give the same command.
        HORN -> 0x00
        else -> if (on) 0x01 else 0x00
    }

    /** Build the 3-byte command for [on]: [0x01, function, value]. */
    fun encode(on: Boolean): ByteArray =
        byteArrayOf(0x01, rawValue.toByte(), controlValue(on).toByte())

    /** Build the 3-byte command for an explicit value (e.g. turn-signal mode). */
    fun encode(value: Int): ByteArray = byteArrayOf(0x01, rawValue.toByte(), value.toByte())

    /**
     * Pass turnValue's result to TURN.encode(Int); e.g. HAZARD gives [0x01, 0x04, 0x03].
     */
    companion object {
        /** Map a [TurnState] to the TURN value (0=off,1=left,2=right,3=hazard). */
        fun turnValue(turn: TurnState): Int = when (turn) {
            TurnState.NONE -> 0
            TurnState.LEFT -> 1
            TurnState.RIGHT -> 2
            TurnState.HAZARD -> 3
        }
    }
}
