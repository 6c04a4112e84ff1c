package app.zaldavio.core

/**
 * Which LED segments are driven. Maps to a settings byte (bit0 = front,
 * bit1 = under, bit2 = back).
 */
data class SegmentMask(val front: Boolean = true, val under: Boolean = true, val back: Boolean = true) {
    /** Settings byte: bit0 front, bit1 under, bit2 back. */
    val byte: Int get() = (if (front) 0x01 else 0) or (if (under) 0x02 else 0) or (if (back) 0x04 else 0)

    companion object {
        val ALL_ON = SegmentMask(true, true, true)
        // Bits above bit2 are ignored. For example, 5 gives front and back on, with under off.
        fun fromByte(m: Int) = SegmentMask(m and 1 != 0, m and 2 != 0, m and 4 != 0)
    }
}
