package app.zaldavio.core

import kotlin.math.roundToInt

/**
 * The battery-safety envelope: charge voltage and current limits derived from the cell count and per-cell voltages.
 */
data class BatteryEnvelope(private val requestedCellCount: Int) {
    /** Minimum credible pack: prevents a bad input from creating a 0V envelope. */
    val cellCount = maxOf(1, requestedCellCount)

    /** Pack voltages (V): absolute maximum, full charge, daily cap, storage, empty floor. */
    private val s get() = cellCount.toFloat()
    /**
     * Example for 12 cells: max 50.4V, full 49.8V, daily 48.0V, storage 45.6V, floor 36.0V.
     */
    val maxVoltage: Float get() = s * 4.20f
    val fullVoltage: Float get() = s * 4.15f
    val dailyVoltage: Float get() = s * 4.00f
    val storageVoltage: Float get() = s * 3.80f
    val floorVoltage: Float get() = s * 3.00f

    /** Round to 0.1V and clamp to the band from the 3.0V/cell floor up to the 4.2V/cell absolute maximum. */
    fun clamp(volts: Float): Float = ((volts * 10).roundToInt() / 10f).coerceIn(floorVoltage, maxVoltage)

    /** True iff a measured voltage is within the absolute 4.2V/cell cap (with a hair of float slack). */
    fun isSafe(volts: Float): Boolean = volts <= maxVoltage + 0.05f

    /** The clamped charge voltage a mode asks for. */
    fun targetVoltage(mode: Mode): Float = when (mode) {
        // Example for a 12S pack: Custom(60V) clamps down to 50.4V, and Custom(20V) rises to the
        // 36.0V floor.
        Mode.Daily -> clamp(dailyVoltage)
        Mode.Trip -> clamp(fullVoltage)
        Mode.Storage -> clamp(storageVoltage)
        is Mode.Custom -> clamp(mode.volts)
    }

    /** Round to 0.1A and clamp a requested charge current to the charger maximum, within the 10A ceiling. */
    fun clampCurrent(amps: Float, chargerMax: Float = absoluteMaxChargeCurrent): Float {
        // A charger maximum below 0.5A is raised to 0.5A so the range never inverts, and anything
        // above 10A is cut to 10A.
        val max = minOf(maxOf(minChargeCurrent, chargerMax), absoluteMaxChargeCurrent)
        // Example: 7.26A rounds to 7.3A, and 0.2A rises to the 0.5A minimum.
        return ((amps * 10).roundToInt() / 10f).coerceIn(minChargeCurrent, max)
    }

    /**
     * Coarse position of a voltage between the floor and maximum voltage — not a BMS SOC%. Null when the voltage
     * is unknown or the span is empty.
     */
    fun coarseVoltageFraction(volts: Float?): Float? {
        val volts = volts ?: return null
        val span = maxVoltage - floorVoltage
        if (span <= 0) return null
        // Example for a 12S pack: 43.2V gives (43.2 − 36) / 14.4 = 0.5, and readings outside the
        // band pin to 0 or 1.
        return ((volts - floorVoltage) / span).coerceIn(0f, 1f)
    }

    /** The charge intents that map to an envelope ceiling. */
    sealed interface Mode {
        /** Charge to the daily voltage. */
        object Daily : Mode

        /** Charge to the full voltage. */
        object Trip : Mode

        /** Charge to the storage voltage. */
        object Storage : Mode

        /** Explicit voltage, still gated by [clamp]. */
        data class Custom(val volts: Float) : Mode
    }

    /**
     * The suggested counts round to the nearest whole S, so both 50.4V full and 44.4V nominal give
     * 12.
     */
    companion object {
        /** Lowest charge current the slider may choose. */
        const val minChargeCurrent = 0.5f

        /** Default charge current. */
        const val defaultChargeCurrent = 5f

        /** Highest charge current ever allowed. */
        const val absoluteMaxChargeCurrent = 10f

        /** Whole-S cell count for a known full-charge voltage (floor 1). */
        fun suggestedCellCountFromFullVoltage(volts: Float): Int =
            maxOf(1, (volts / cellAbsoluteMax).roundToInt())

        /** Whole-S cell count for a voltage using 3.60V/cell nominal (floor 1). */
        fun suggestedCellCountFromNominalVoltage(volts: Float): Int =
            maxOf(1, (volts / 3.6f).roundToInt())

        /** Storage cell voltage (V). */
        const val cellStorage = 3.8f

        /** Daily cap cell voltage (V). */
        const val cellDaily = 4.0f

        /** Full-charge cell voltage (V). */
        const val cellFull = 4.15f

        /** Absolute maximum cell voltage (V). */
        const val cellAbsoluteMax = 4.2f

        /** Empty floor cell voltage (V). */
        const val cellEmpty = 3.0f
    }
}
