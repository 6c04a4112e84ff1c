package app.zaldavio.core

/// The firmware's provisioning state as reported on the wire.
enum class RigProvisioningState(val wire: Int) {
    BLANK(0),
    KEYED(1),
    CERTED(2),
    /**
     * 0xFF is also a listed wire value, so a wire 0xFF and off-spec input give the same result.
     */
    UNKNOWN(0xFF);

    companion object {
        /// Anything off-spec maps to UNKNOWN.
        fun fromWire(value: Int): RigProvisioningState =
            entries.firstOrNull { it.wire == value } ?: UNKNOWN
    }
}
