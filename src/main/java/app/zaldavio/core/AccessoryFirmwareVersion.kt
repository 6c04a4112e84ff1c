/*
 * Turns a raw firmware version frame into a value that formats the version for display and checks
 * it against a required minimum. `decode` is the way in from bytes, and it returns null for frames
 * shorter than eight bytes.
 */
package app.zaldavio.core

/**
 * Decodes a firmware version frame. Bytes: `productId, major, minor, patch`, then a
 * little-endian `UInt32` build ID.
 */
data class AccessoryFirmwareVersion(
    val productId: Int,
    val major: Int,
    val minor: Int,
    val patch: Int,
    val buildId: Long,
) {
    val displayString: String
        get() = "v$major.$minor.$patch"

    val detailedString: String
        get() = "$displayString ($buildId)"

    /**
     * Compares the parts in order of weight, and the first part that differs decides. For example,
     * 1.4.0 checked with atLeast(1, 3, 9) returns true at the minor step because 4 > 3, and an
     * equal version passes through the final `>=`.
     */
    fun atLeast(major: Int, minor: Int, patch: Int): Boolean {
        if (this.major != major) return this.major > major
        if (this.minor != minor) return this.minor > minor
        return this.patch >= patch
    }

    companion object {
        const val FRAME_LENGTH = 8

        fun decode(data: ByteArray): AccessoryFirmwareVersion? {
            val b = data.toUBytes()
            if (b.size < FRAME_LENGTH) return null
            // Bytes 4 to 7 are put together low byte first, so 0x10, 0x00, 0x00, 0x00 gives a
            // build ID of 16.
            val build = (b[4].toLong()) or
                (b[5].toLong() shl 8) or
                (b[6].toLong() shl 16) or
                (b[7].toLong() shl 24)
            return AccessoryFirmwareVersion(b[0], b[1], b[2], b[3], build)
        }
    }
}
