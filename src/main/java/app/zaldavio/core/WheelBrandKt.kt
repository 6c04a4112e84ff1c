@file:JvmName("WheelBrandKt")

package app.zaldavio.core

/**
 * Guesses the brand from the 2-byte frame header (0x55AA Begode, 0xDC5A followed
 * by 0x5C Veteran, 0xAA55 Kingsong, 0xAAAA InMotion). Shapes too short to judge
 * and unknown headers are UNKNOWN.
 */
fun sniffBrand(bytes: IntArray): WheelBrand {
    if (bytes.size < 2) return WheelBrand.UNKNOWN
    val b0 = bytes[0]
    val b1 = bytes[1]
    return when {
        b0 == 0x55 && b1 == 0xAA -> WheelBrand.BEGODE
        // Veteran needs the third byte, so a two-byte DC 5A input falls to UNKNOWN.
        b0 == 0xDC && b1 == 0x5A && bytes.size >= 3 && bytes[2] == 0x5C -> WheelBrand.VETERAN
        b0 == 0xAA && b1 == 0x55 -> WheelBrand.KING_SONG
        // AA AA always maps to V2, never to IN_MOTION_CLASSIC.
        b0 == 0xAA && b1 == 0xAA -> WheelBrand.IN_MOTION_V2
        else -> WheelBrand.UNKNOWN
    }
}

/**
 * Bytes are widened to 0..255 first, because signed bytes would never equal 0xAA or 0xDC.
 */
fun sniffBrand(data: ByteArray): WheelBrand = sniffBrand(data.toUBytes())
