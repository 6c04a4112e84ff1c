package app.zaldavio.core

/**
 * Phone→watch telemetry packet. Everything beyond the telemetry snapshot and
 * the link state is optional.
 */
data class WatchTelemetryPacket(
    val telemetry: RigTelemetry?,
    val phoneLinked: Boolean,
    val lumpioName: String? = null,
    val hrBpm: Int? = null,
    val hasDrl: Boolean = false,
    val alarmFire: AlarmFire? = null,
    val isPassenger: Boolean? = null,
    val desiredMode: WatchMode? = null,
    val pwmWarnPct: Double? = null,
    val pwmCritPct: Double? = null,
    val overspeedKmh: Double? = null,
    val tempWarnC: Double? = null,
    val tempCritC: Double? = null,
    val lowBatteryWarnPct: Int? = null,
    val lowBatteryCritPct: Int? = null,
    val prompt: RidePrompt? = null,
)
