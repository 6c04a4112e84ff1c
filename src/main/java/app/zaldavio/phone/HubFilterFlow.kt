package app.zaldavio.phone

import app.zaldavio.transport.DiscoveredDevice

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class HubFilterFlow(private val thisUnsafeTransform: Flow<List<DiscoveredDevice>>) :
    Flow<List<DiscoveredDevice>> {

    /**
     * Each collect collects the upstream again and strips hub entries from every list it emits.
     */
    override suspend fun collect(collector: FlowCollector<List<DiscoveredDevice>>) {
        thisUnsafeTransform.collect(HubFilterCollector(collector))
    }
}
