package app.zaldavio.core

/**
 * Decoder for the 15-byte wheel-state frame: `A5 5A` sync, flag byte at 3,
 * readings in bytes 4..13, and an XOR checksum over bytes 2..13 in byte 14.
 */
object WheelStateFrameDecoder {
    const val FRAME_LENGTH = 15
    const val SYNC_HIGH = 0xA5
    const val SYNC_LOW = 0x5A

    fun decode(data: ByteArray): RigTelemetry? {
        val bytes = data.toUBytes()
        // Only exact 15-byte frames decode; longer buffers are not scanned.
        if (bytes.size != FRAME_LENGTH) return null
        if (bytes[0] != SYNC_HIGH || bytes[1] != SYNC_LOW) return null

        var checksum = 0
        // The sync bytes and the checksum byte itself are excluded. Byte 2 is included although it
        // is not decoded.
        for (i in 2 until 14) checksum = checksum xor bytes[i]
        if (checksum != bytes[14]) return null

        val flags = bytes[3]
        // Pitch is signed tenths of a degree (253 gives 25.3). Speed is signed hundredths of a
        // km/h. Voltage is unsigned hundredths of a volt (1234 gives 12.34).
        return RigTelemetry(
            wheelConnected = flags and 0x01 != 0,
            motionState = decodeMotionState(bytes[4]),
            turnState = decodeTurnState(bytes[5]),
            intensity = bytes[6] / 255.0,
            pitchDegrees = WheelBytes.i16LE(bytes, 7) / 10.0,
            speedKmh = WheelBytes.i16LE(bytes, 9) / 100.0,
            battery = bytes[11],
            voltage = WheelBytes.u16LE(bytes, 12) / 100.0,
            null,
            null,
            null,
            false,
            headlightOn = flags and 0x04 != 0,
            headlightValid = flags and 0x08 != 0,
            drlOn = flags and 0x10 != 0,
            drlValid = flags and 0x20 != 0,
            wheelCharging = flags and 0x40 != 0,
        )
    }

    /**
     * Any unlisted code, including 0, decodes as PARKED.
     */
    private fun decodeMotionState(raw: Int): MotionState = when (raw) {
        2 -> MotionState.ACCELERATING
        3 -> MotionState.BRAKING
        1 -> MotionState.IDLE
        else -> MotionState.PARKED
    }

    /**
     * Any unlisted code, including 0, decodes as NONE.
     */
    private fun decodeTurnState(raw: Int): TurnState = when (raw) {
        3 -> TurnState.HAZARD
        2 -> TurnState.RIGHT
        1 -> TurnState.LEFT
        else -> TurnState.NONE
    }
}
