package app.zaldavio.core

/**
 * Frame-parsing helpers: 16-bit readers over unsigned byte arrays plus the
 * plausibility gates for telemetry numbers.
 */
object WheelBytes {
    /**
     * Low byte first: [0x34, 0x12] reads 0x1234 = 4660. Elements must be 0..255 and o+1 in bounds.
     */
    fun u16LE(d: IntArray, o: Int): Int = (d[o + 1] shl 8) or d[o]

    /**
     * toShort reinterprets the value as two's complement: [0xFF, 0xFF] gives -1.
     */
    fun i16LE(d: IntArray, o: Int): Int = u16LE(d, o).toShort().toInt()

    fun u16BE(d: IntArray, o: Int): Int = (d[o] shl 8) or d[o + 1]

    fun i16BE(d: IntArray, o: Int): Int = u16BE(d, o).toShort().toInt()

    /** Speeds outside -100..150 km/h or non-finite read as 0. */
    fun plausibleSpeed(kmh: Double): Double = if (kmh.isFinite() && kmh > -100 && kmh < 150) kmh else 0.0

    /** Temperatures outside -30..120 °C or non-finite read as 0. */
    fun plausibleTemp(celsius: Double): Double = if (celsius.isFinite() && celsius > -30 && celsius < 120) celsius else 0.0
}
