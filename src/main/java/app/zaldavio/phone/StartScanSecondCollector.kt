package app.zaldavio.phone

import app.zaldavio.transport.DiscoveredDevice

import kotlinx.coroutines.flow.FlowCollector

private class StartScanSecondCollector(private val engine: RideEngine) : FlowCollector<DiscoveredDevice> {

    /**
     * Same handling as the first collector: each arrival is upserted.
     */
    override suspend fun emit(value: DiscoveredDevice) {
        engine.upsert(value)
    }
}
