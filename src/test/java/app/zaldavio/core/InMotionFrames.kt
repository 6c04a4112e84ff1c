package app.zaldavio.core

/** Builds InMotion frames as the assembler reads them: AA AA, stuffed (flags, length, command, data, XOR checksum). */
internal fun inMotionFrame(flags: Int, command: Int, data: IntArray, checksumFlip: Int = 0): ByteArray {
    val content = intArrayOf(flags, data.size + 1, command) + data
    val checksum = content.fold(0) { acc, b -> acc xor b } xor checksumFlip
    val out = mutableListOf(0xAA, 0xAA)
    for (b in content + checksum) when (b) {
        0xAA -> out += listOf(0xA5, 0x55)
        0xA5 -> out += listOf(0xA5, 0x5A)
        else -> out += b
    }
    return ByteArray(out.size) { out[it].toByte() }
}

internal fun IntArray.putLE(o: Int, v: Int) { this[o] = v and 0xFF; this[o + 1] = (v shr 8) and 0xFF }

internal fun IntArray.putBE(o: Int, v: Int) { this[o] = (v shr 8) and 0xFF; this[o + 1] = v and 0xFF }

internal fun IntArray.bytes(): ByteArray = ByteArray(size) { this[it].toByte() }
