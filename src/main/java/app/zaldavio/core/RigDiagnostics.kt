package app.zaldavio.core

/**
 * Diagnostischer Schnappschuss des BLE-Verbindungszustands: Subscriptions,
 * Callback-Zähler, zuletzt empfangene Rohdaten, MTU, letzter Fehler und
 * die entdeckten Characteristics.
 */
data class RigDiagnostics(
    // Subscription state
    val telemetrySubscribed: Boolean = false,
    val telemetryCharProps: String? = null,
    val notifyStateEventCount: Int = 0,
    val valueCallbackCount: Int = 0,
    val lastValueCharShortId: String? = null,

    // Byte counters
    val rawTelemetryCount: Int = 0,
    val lastRawLength: Int? = null,
    val lastRawPrefixHex: String? = null,
    val decodedFrameCount: Int = 0,
    val richFrameCount: Int = 0,
    val bmsRelayNotifyCount: Int = 0,

    // MTU
    val negotiatedMtu: Int? = null,

    // Last error
    val lastError: String? = null,

    // Per-characteristic discovery result.
    val chars: DiscoveredRigChars = DiscoveredRigChars(),
) {
    /**
     * True when connected and discovery reported a snapshot and the light
     * characteristic, but no telemetry characteristic.
     */
    fun discoveryLooksStale(connected: Boolean): Boolean =
        connected && chars.hasSnapshot && chars.light && !chars.telemetry
}
