package app.zaldavio.core

/** A fully specified charge plan — pure data; can be diffed / asserted in any unit test. */
data class ChargePlan(
    /** Display name of the wheel being charged. */
    val wheelName: String,
    /** Series cell count the pack is treated as, from [BatteryEnvelope]. */
    val cellCount: Int,
    /** Charge mode to arm to. */
    val mode: BatteryEnvelope.Mode,
    /** Target terminal voltage, taken from [BatteryEnvelope]. */
    val targetVoltage: Float,
    /** Charge current in amps, limited by [BatteryEnvelope.clampCurrent]. */
    val current: Float,
)
