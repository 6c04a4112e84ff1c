package app.zaldavio.transport

import app.zaldavio.core.DisplayBrightnessScale
import app.zaldavio.core.RigTelemetry
import app.zaldavio.core.WheelSelectionFrame

private suspend fun RigHubSession.collectNotifications(gatt: GattClient) {
    gatt.notifications.collect { n ->
        noteNotify(n)
        // Relay payloads go only to the callback and never reach the telemetry merger.
        if (n.uuid == BleUuids.RIG_BMS_RELAY) {
            onBmsRelayNotify?.invoke(n.value)
            return@collect
        }
        if (n.uuid == BleUuids.RIG_WHEEL_LIST) {
            val c = WheelSelectionFrame.decodeCandidate(n.value) ?: return@collect
            // Drops any earlier entry with the same address, so each wheel appears once, strongest
            // signal first.
            _wheelCandidates.value =
                (_wheelCandidates.value.filterNot { it.addr.contentEquals(c.addr) } + c)
                    .sortedByDescending { it.rssi }
            return@collect
        }
        if (n.uuid == BleUuids.RIG_DISPBRIGHT) {
            DisplayBrightnessScale.parseWireValue(n.value)?.let { _displayBrightness.value = it }
            return@collect
        }
        val packet: RigTelemetry? = when (n.uuid) {
            BleUuids.RIG_TELEMETRY -> merger.onBaseFrame(n.value)
            BleUuids.RIG_RICH_TELEMETRY -> merger.onRichFrame(n.value)
            else -> null
        }
        // A frame the merger turns into null changes neither telemetry nor counters; rich and base
        // frames are counted separately.
        if (packet != null) {
            _telemetry.value = packet
            val d = _diagnostics.value
            _diagnostics.value = when (n.uuid) {
                BleUuids.RIG_RICH_TELEMETRY -> d.copy(richFrameCount = d.richFrameCount + 1)
                else -> d.copy(decodedFrameCount = d.decodedFrameCount + 1)
            }
        }
    }
}
