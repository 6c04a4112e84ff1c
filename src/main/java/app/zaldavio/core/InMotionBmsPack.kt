/*
 * Holds one battery pack's optional readings and derives cell spread in millivolts and Celsius
 * temperatures from them on each access.
 */
package app.zaldavio.core

data class InMotionBmsPack(
    val id: Int,
    val voltage: Double? = null,
    val current: Double? = null,
    val remainingPercent: Int? = null,
    val fullCapacityMah: Int? = null,
    val remainingCapacityMah: Int? = null,
    val bmsMaxCell: Double? = null,
    val bmsMinCell: Double? = null,
    val temp1: Double? = null,
    val temp2: Double? = null,
    val thermalRaw: List<Int> = emptyList(),
    val cycleCount: Int? = null,
    val currentAlt: Double? = null,
    val cells: List<Double> = emptyList(),
    val statusRawHex: String? = null,
    val lastUpdateMillis: Long? = null
) {
    val minCell: Double?
        get() = cells.minOrNull()
    val maxCell: Double?
        get() = cells.maxOrNull()
    /**
     * Null when cells is empty; cells 4.080 and 4.105 give round(0.025 * 1000) = 25.
     */
    val cellDeltaMv: Int?
        get() {
            val min = minCell
            val max = maxCell
            return if (min != null && max != null) Math.round((max - min) * 1000).toInt() else null
        }
    /**
     * Same arithmetic from the separately reported extremes, null if either is missing.
     */
    val bmsCellDeltaMv: Int?
        get() {
            val min = bmsMinCell
            val max = bmsMaxCell
            return if (min != null && max != null) Math.round((max - min) * 1000).toInt() else null
        }
    // Raw thermal readings carry an offset of 176 against degrees Celsius
    val thermalC: List<Double>
        get() = thermalRaw.map { (it - 176).toDouble() }
    /**
     * Null when thermalRaw is empty.
     */
    val thermalRefC: Double?
        get() = thermalC.firstOrNull()
    /**
     * Skips the reference reading at index zero, so fewer than two raw readings give null.
     */
    val thermalMaxC: Double?
        get() = thermalC.drop(1).maxOrNull()
}
