package app.zaldavio.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Local danger-zone alarm thresholds for the live ride monitor. Every channel
 * can be toggled independently.
 */
@Serializable
data class RideAlarmThresholds(
    val pwmEnabled: Boolean = true,
    val overspeedEnabled: Boolean = true,
    val temperatureEnabled: Boolean = true,
    val lowBatteryEnabled: Boolean = true,
    val pwmWarnPct: Double = 80.0,
    val pwmCritPct: Double = 90.0,
    val overspeedKmh: Double = 35.0,
    val tempWarnC: Double = 60.0,
    val tempCritC: Double = 75.0,
    val lowBatteryWarnPct: Int = 20,
    val lowBatteryCritPct: Int = 10,
) {
    companion object {
        /**
         * Unknown keys in stored text are skipped instead of failing the decode, and keys absent
         * from the text take the constructor defaults.
         */
        private val json = Json { ignoreUnknownKeys = true }

        val DEFAULT = RideAlarmThresholds()

        fun encode(t: RideAlarmThresholds): String = json.encodeToString(serializer(), t)

        // Falls back to the defaults when the text is missing or cannot be parsed.
        fun decode(text: String?): RideAlarmThresholds {
            if (text == null) return DEFAULT
            // Any decoding exception, such as malformed JSON or a wrong value type, yields DEFAULT
            // instead of reaching the caller.
            return runCatching {
                json.decodeFromString(serializer(), text)
            }.getOrNull() ?: DEFAULT
        }
    }
}
