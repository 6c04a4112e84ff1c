package app.zaldavio.core

import java.util.UUID

/** A wheel profile: its name, pack cell count and an id. */
data class WheelChargeProfile(
    val id: String,
    val name: String,
    val cellCount: Int
) {
    val envelope: BatteryEnvelope get() = BatteryEnvelope(cellCount)

    /** Plain-language summary of cell count and maximum voltage. */
    fun getEnvelopeLabel(): String {
        val e = envelope
        // String.format uses the default locale, so the decimal separator may be a comma.
        return String.format(
            "$cellCount" + "S · %.1f V max", e.maxVoltage
        )
    }

    companion object {
        /**
         * A blank name becomes "Wheel" and the cell count is clamped to at least 1, e.g. 0 becomes
         * 1.
         */
        fun create(name: String, cellCount: Int, id: String = randomId()) = WheelChargeProfile(
                id = id,
                name = name.trim().ifEmpty { "Wheel" },
                cellCount = maxOf(1, cellCount)
            )

        private fun randomId(): String =
            UUID.randomUUID().toString()
    }
}
