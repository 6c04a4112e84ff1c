package app.zaldavio.core

/**
 * One reference wheel as the engine consumes it: its brand and model, the pack's series
 * [cellCount], and the command [keys] it answers to.
 */
data class WheelModelSpec(
    val id: String,
    val brand: WheelBrand,
    val model: String,
    val cellCount: Int,
    val keys: List<String>,
) {
    /**
     * Built anew on each read from cellCount.
     */
    val envelope: BatteryEnvelope get() = BatteryEnvelope(cellCount)

    /**
     * The number follows the default locale, so some devices show a decimal comma.
     */
    val envelopeLabel: String
        get() = "${cellCount}S · %.1f V max".format(envelope.maxVoltage)

    /** Brand and model together. */
    val displayName: String get() = "${brand.displayName} $model"
}
