package app.zaldavio.phone

import app.zaldavio.transport.DiscoveredDevice

import kotlinx.coroutines.flow.FlowCollector

private class StartScanFirstCollector(private val engine: RideEngine) : FlowCollector<DiscoveredDevice> {

    /**
     * Each scanned device is upserted into the engine as it arrives.
     */
    override suspend fun emit(value: DiscoveredDevice) {
        engine.upsert(value)
    }
}
