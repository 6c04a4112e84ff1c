package app.zaldavio.core

/**
 * Charge-target guard — checks a live pack reading before the charger is armed.
 */
object ChargeFireGuard {
    /** Per-cell upper bound in volts for a plausible pack reading. */
    const val cellCeiling = 4.25f

    /** Per-cell lower bound in volts for a plausible pack reading. */
    const val cellFloor = 2.9f

    /**
     * True when [observedVoltage] is a live pack reading that is impossible for [cellCount].
     *
     * Outside `[cellFloor * cellCount, cellCeiling * cellCount]` the charge plan is aimed at a
     * pack it does not match. A null or near-zero reading is not evidence of a mismatch — it is the
     * unconfirmed state [hasUsablePackReading] gates.
     */
    fun isMismatch(cellCount: Int, observedVoltage: Float?): Boolean =
        observedVoltage != null &&
            observedVoltage > 5.0f &&
            (observedVoltage < cellFloor * cellCount || observedVoltage > cellCeiling * cellCount)

    /** The mismatch block for [cellCount] vs [observedVoltage], or null when it is consistent. */
    fun mismatchBlock(cellCount: Int, wheelName: String, observedVoltage: Float?): ChargeBlock.PackMismatch? =
        if (isMismatch(cellCount, observedVoltage)) {
            // isMismatch returning true already means the reading is non-null, so this fallback
            // only narrows the type.
            val voltage = observedVoltage ?: return null
            // Example for 20 cells: the plausible band is 58 V to 85 V, so a 50 V reading lands
            // here and 60 V does not.
            ChargeBlock.PackMismatch(
                observedVoltage = voltage,
                observedCellCount = BatteryEnvelope.suggestedCellCountFromNominalVoltage(voltage),
                wheelCellCount = cellCount,
                wheelName = wheelName,
            )
        } else {
            null
        }

    /**
     * Whether [observedVoltage] is a live reading real enough to gate on: non-null and above 5 V.
     * A near-zero reading never parses as an impossible pack, so without this gate a disconnected
     * charger would pass the reading-before-arm check.
     */
    fun hasUsablePackReading(observedVoltage: Float?): Boolean =
        observedVoltage != null && observedVoltage > 5.0f

    /**
     * The charge-intent decision for arming at a given pack: refuse [ChargeBlock.AwaitingReading]
     * when no usable reading is available, else [ChargeBlock.PackMismatch] when the reading is
     * impossible for [cellCount], else null (consistent — OK to arm) */
    fun preflightBlock(cellCount: Int, wheelName: String, observedVoltage: Float?): ChargeBlock? =
        if (!hasUsablePackReading(observedVoltage)) {
            // Checked first because isMismatch is false for a null or sub-5 V reading, so
            // mismatchBlock alone would return null and allow arming.
            ChargeBlock.AwaitingReading
        } else {
            mismatchBlock(cellCount, wheelName, observedVoltage)
        }
}
