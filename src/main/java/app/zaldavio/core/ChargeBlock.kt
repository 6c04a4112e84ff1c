package app.zaldavio.core

/** A reason charging cannot start, surfaced to the rider instead of arming the charger. */
sealed interface ChargeBlock {
    /** No usable live pack reading is available yet — refuse. */
    data object AwaitingReading : ChargeBlock

    /**
     * The connected pack's live terminal voltage is impossible for the selected series cell count —
     * the charge plan is for the wrong pack.
     */
    data class PackMismatch(
        /** The live terminal voltage in volts. */
        val observedVoltage: Float,
        /** The series cell count that voltage actually implies. */
        val observedCellCount: Int,
        /** The cell count that was armed to. */
        val wheelCellCount: Int,
        /** Display name of the wheel that would have been charged. */
        val wheelName: String,
    ) : ChargeBlock
}
