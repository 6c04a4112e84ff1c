package app.zaldavio.core

/**
 * Pure parser for the standard Bluetooth Heart Rate Measurement (0x2A37) characteristic wire format.
 *
 * Per the Bluetooth SIG Heart Rate profile, byte 0 is a flags field; bit 0 selects the bpm width
 * (0 ⇒ UINT8 at byte 1, 1 ⇒ UINT16 little-endian at bytes 1–2). RR-intervals and sensor-contact
 * bits are ignored — only the heart rate itself is needed.
 *
 * Kept free of Android/BLE types so it is unit-testable on the JVM.
 */
object HeartRateMeasurement {
    /** The standard BLE HR service UUID (16-bit assigned number). */
    const val SERVICE_UUID_16 = 0x180D

    /** The Heart Rate Measurement characteristic UUID (16-bit assigned number). */
    const val MEASUREMENT_UUID_16 = 0x2A37

    /**
     * Parse a Heart Rate Measurement payload, or null if it is malformed (empty, or too short for the
     * advertised bpm width) or out of range. Only the heart rate is decoded — RR-intervals and energy
     * expended are not required by the engine.
     */
    fun parseBpm(data: ByteArray): Int? {
        if (data.isEmpty()) return null
        // Bytes are signed in Kotlin. The mask makes 0xB4 read as 180, not -76.
        val flags = data[0].toInt() and 0xFF
        // Only bit 0 is read; all other flag bits are ignored.
        val uint16 = (flags and 0x01) == 1
        // UINT16 is little-endian, so [0x01, 0x2C, 0x01] gives 0x012C = 300, which the range check
        // then turns into null.
        val hr = if (uint16) {
            if (data.size < 3) return null
            ((data[1].toInt() and 0xFF) or ((data[2].toInt() and 0xFF) shl 8))
        } else {
            if (data.size < 2) return null
            data[1].toInt() and 0xFF
        }
        // A reading above the [HeartRateHub.MAX_BPM] ceiling is physiologically implausible and
        // would be rejected by the hub anyway; dropping it here keeps the parser's contract honest too.
        return if (hr in HeartRateHub.MIN_BPM..HeartRateHub.MAX_BPM) hr else null
    }
}
