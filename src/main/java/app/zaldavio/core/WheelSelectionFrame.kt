package app.zaldavio.core

/**
 * Encodes the wheel selection commands (scan, select, forget) and decodes the candidate and
 * bound-wheel frames.
 */
object WheelSelectionFrame {

    /**
     * Bound frame: version at 0, address at 1..6, address type at 7, name length at 8, name from
     * 9.
     */
    private const val BOUND_HEADER = 9      // version, addr(6), addr_type, name_len
    /**
     * Candidate frame puts RSSI at 8, so name length moves to 9 and the name starts at 10.
     */
    private const val LIST_HEADER = 10      // version, addr(6), addr_type, rssi, name_len
    private const val ADDR_LEN = 6
    const val VERSION = 1

    /** Renders the address bytes in the order received, as colon-separated hex. */
    private fun mac(b: ByteArray, at: Int): String =
        (0 until ADDR_LEN).joinToString(":") { "%02X".format(b[at + it]) }

    private fun isUnbound(b: ByteArray, at: Int): Boolean =
        (0 until ADDR_LEN).all { b[at + it] == 0.toByte() }

    /** Reads the name at most to its declared length and never past the end of `b`; the flag
     *  tells whether it was cut short. */
    private fun nameOf(b: ByteArray, header: Int, declared: Int): Pair<String, Boolean> {
        val available = (b.size - header).coerceAtLeast(0)
        val len = declared.coerceAtMost(available)
        // A cut can end mid-character; the UTF-8 decoder turns the broken tail into a replacement
        // character.
        return String(b, header, len, Charsets.UTF_8) to (len < declared)
    }

    /** Starts or stops the peer scan. */
    fun encodeScan(start: Boolean): ByteArray = byteArrayOf(VERSION.toByte(), if (start) 1 else 0)

    /** addrType is passed through as given. */
    fun encodeSelect(addr: ByteArray, addrType: Int): ByteArray? {
        if (addr.size != ADDR_LEN) return null
        return byteArrayOf(VERSION.toByte()) + addr + byteArrayOf(addrType.toByte())
    }

    /** Address bytes are all zero — never a real one. */
    fun encodeForget(): ByteArray = byteArrayOf(VERSION.toByte()) + ByteArray(ADDR_LEN) + byteArrayOf(0)

    fun decodeCandidate(data: ByteArray): WheelCandidate? {
        if (data.size < LIST_HEADER) return null
        if (data[0] != VERSION.toByte()) return null
        // The mask reads the length as 0..255, so byte 0xC8 declares 200.
        val (name, cut) = nameOf(data, LIST_HEADER, data[9].toInt() and 0xFF)
        return WheelCandidate(
            addr = data.copyOfRange(1, 1 + ADDR_LEN),
            display = mac(data, 1),
            addressType = data[7].toInt() and 0xFF,
            rssi = data[8].toInt(),
            name = name,
            nameTruncated = cut,
        )
    }

    fun decodeBound(data: ByteArray): WheelCandidate? {
        if (data.size < BOUND_HEADER) return null
        if (data[0] != VERSION.toByte()) return null
        // An all-zero address, as encodeForget writes, means nothing is bound and returns null
        // like a bad frame.
        if (isUnbound(data, 1)) return null
        val (name, cut) = nameOf(data, BOUND_HEADER, data[8].toInt() and 0xFF)
        // RSSI is not on the bound frame; zero stands in for it.
        return WheelCandidate(
            addr = data.copyOfRange(1, 1 + ADDR_LEN),
            display = mac(data, 1),
            addressType = data[7].toInt() and 0xFF,
            rssi = 0,
            name = name,
            nameTruncated = cut,
        )
    }
}
