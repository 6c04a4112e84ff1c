package app.zaldavio.core

/**
 * Pure encoder for InMotion V2 commands. Uses the shared frame layout:
 *   `flags, length, command, data..., checksum` → byte-stuff → prefix AA AA.
 *
 * Checksum is XOR of (flags, length, command, data...).
 */
object InMotionCommandEncoder {

    /**
     * Each value keeps only its low byte, so 0x1FF encodes as 0xFF. Example: getCarTypeRequest
     * gives checksum 0x11^0x02^0x02^0x01 = 0x10 and bytes AA AA 11 02 02 01 10.
     */
    fun encode(flags: Int, command: Int, data: IntArray): ByteArray {
        // The length byte counts the command plus data, not flags or checksum.
        val payloadLength = data.size + 1

        val content = ArrayList<Int>(data.size + 4)
        content.add(flags and 0xFF)
        content.add(payloadLength and 0xFF)
        content.add(command and 0xFF)
        for (b in data) content.add(b and 0xFF)

        var checksum = 0
        // The checksum covers the unstuffed bytes, so it is computed before any escaping.
        for (b in content) checksum = checksum xor b
        content.add(checksum)

        // Byte stuffing: 0xAA → A5 55, 0xA5 → A5 5A.
        val stuffed = ArrayList<Int>(content.size + 2)
        // The two head bytes go in unescaped. Any AA inside the content is stuffed, so only the
        // head ever shows a raw AA.
        stuffed.add(0xAA)
        stuffed.add(0xAA)
        for (b in content) {
            when (b) {
                0xAA -> { stuffed.add(0xA5); stuffed.add(0x55) }
                0xA5 -> { stuffed.add(0xA5); stuffed.add(0x5A) }
                else -> stuffed.add(b)
            }
        }
        // Values above 0x7F wrap to negative Byte values, which keeps the same bit pattern on the
        // wire.
        return ByteArray(stuffed.size) { stuffed[it].toByte() }
    }

    private fun encode(flags: Int, command: Int, data: List<Int>): ByteArray =
        encode(flags, command, data.toIntArray())

    // Handshake and telemetry requests.
    fun getCarTypeRequest(): ByteArray     = encode(0x11, 0x02, intArrayOf(1))
    fun getSerialNumberRequest(): ByteArray = encode(0x11, 0x02, intArrayOf(2))
    fun getVersionsRequest(): ByteArray    = encode(0x11, 0x02, intArrayOf(6))
    fun getSettingsRequest(): ByteArray    = encode(0x14, 0x20, intArrayOf())
    fun getUselessInitRequest(): ByteArray = encode(0x10, 0x10, intArrayOf(0x00, 0x01))
    fun getStatisticsRequest(): ByteArray  = encode(0x14, 0x11, intArrayOf())
    fun getTelemetryRequest(): ByteArray   = encode(0x14, 0x04, intArrayOf())

    /** Full handshake sequence, in send order. */
    fun getHandshakeSequence(): List<ByteArray> = listOf(
        getCarTypeRequest(),
        getSerialNumberRequest(),
        getVersionsRequest(),
        getSettingsRequest(),
        getUselessInitRequest(),
        getStatisticsRequest(),
    )

    // Write commands (flags 0x14).
    /** Headlight: sub-command 0x50, then 1 (on) or 0 (off). */
    fun headlight(on: Boolean): ByteArray = encode(0x14, 0x60, intArrayOf(0x50, if (on) 1 else 0))

    /** Auto-light: sub-command 0x2F, then 1 (on) or 0 (off). */
    fun autoLight(on: Boolean): ByteArray = encode(0x14, 0x60, intArrayOf(0x2F, if (on) 1 else 0))

    /** Daytime running light: sub-command 0x2D, then 1 (on) or 0 (off). */
    fun drl(on: Boolean): ByteArray = encode(0x14, 0x60, intArrayOf(0x2D, if (on) 1 else 0))

    /** Horn / beep: sub-command 0x51, then 0x02 and 100. */
    fun getHorn(): ByteArray = encode(0x14, 0x60, intArrayOf(0x51, 0x02, 100))
}
