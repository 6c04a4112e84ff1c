package app.zaldavio.core

/** Builds the [LENGTH]-byte charging-control envelope: version, counter (low byte first), function, value. */
object ControlEnvelope {
    const val LENGTH = 5
    const val VERSION = 2

    /**
     * Only the low 16 bits of counter are kept, low byte first: 0x1234 encodes as 0x34, 0x12.
     * value keeps only its low byte, so 300 becomes 44.
     */
    fun encode(counter: Int, function: WheelControlFunction, value: Int): ByteArray {
        return byteArrayOf(
            VERSION.toByte(),
            (counter and 0xFF).toByte(),
            ((counter shr 8) and 0xFF).toByte(),
            function.rawValue.toByte(),
            (value and 0xFF).toByte(),
        )
    }
}
