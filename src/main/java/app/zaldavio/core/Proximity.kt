package app.zaldavio.core

/**
 * BLE proximity from a unit's RSSI — a pure mapping so it is JVM-unit-tested.
 */
enum class Proximity(val rawValue: String) {
    VERY_CLOSE("veryClose"),
    NEARBY("nearby"),
    FAR("far"),
    UNKNOWN("unknown"),
    ;

    companion object {
        /** Classify a BLE RSSI (dBm). A null/invalid reading (≥0 or the "unmeasured" floor) is UNKNOWN. */
        fun from(rssi: Int?): Proximity {
            // A reading of 0 or above, or -127 and below, is UNKNOWN.
            if (rssi == null || rssi >= 0 || rssi <= INVALID_FLOOR_DBM) return UNKNOWN
            return when {
                // -55 and stronger is VERY_CLOSE, -56 to -75 is NEARBY, and -76 to -126 is FAR.
                rssi >= VERY_CLOSE_DBM -> VERY_CLOSE
                rssi >= NEARBY_DBM -> NEARBY
                else -> FAR
            }
        }

        /**
         * This matches rawValue, not the enum name. An unmatched string returns null, not UNKNOWN.
         */
        fun from(rawValue: String): Proximity? = entries.firstOrNull { it.rawValue == rawValue }

        const val INVALID_FLOOR_DBM = -127

        const val VERY_CLOSE_DBM = -55

        const val NEARBY_DBM = -75
    }
}
