package app.zaldavio.core

/** Alarm kinds with their raw string tokens. */
enum class RideAlarmKind(val rawValue: String) {
    PWM("pwm"),
    OVERSPEED("overspeed"),
    TEMPERATURE("temperature"),
    LOW_BATTERY("lowBattery");

    companion object {
        /**
         * Matching is exact and case-sensitive; an unknown token gives null.
         */
        fun from(rawValue: String): RideAlarmKind? = entries.firstOrNull { it.rawValue == rawValue }
    }
}
