package app.zaldavio.phone

import app.zaldavio.transport.DiscoveredDevice

import kotlinx.coroutines.flow.FlowCollector

/** Forwards each emitted device list without its hub entries. */
class HubFilterCollector(private val thisUnsafeFlow: FlowCollector<List<DiscoveredDevice>>) :
    FlowCollector<List<DiscoveredDevice>> {

    override suspend fun emit(value: List<DiscoveredDevice>) {
        // Each list is filtered on its own. A list that is empty after filtering is still emitted.
        thisUnsafeFlow.emit(value.filter { !it.isHub })
    }
}
