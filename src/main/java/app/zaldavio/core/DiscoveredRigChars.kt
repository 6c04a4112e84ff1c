package app.zaldavio.core

/**
 * Which characteristics discovery found on the rig picked during pairing. Plain data with every flag
 * defaulting to false and the count to 0.
 */
data class DiscoveredRigChars(
    val hasSnapshot: Boolean = false,
    val totalInService: Int = 0,
    val light: Boolean = false,
    val telemetry: Boolean = false,
    val richTelemetry: Boolean = false,
    val wheelControl: Boolean = false,
    val deviceId: Boolean = false,
    val wheelScan: Boolean = false,
    val wheelList: Boolean = false,
    val wheelSelect: Boolean = false,
    val wheelBound: Boolean = false,
    val displayBrightness: Boolean = false,
    val bmsRelay: Boolean = false,
)
