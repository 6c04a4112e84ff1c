package app.zaldavio.phone

import app.zaldavio.core.LinkDropDetector
import app.zaldavio.transport.GattState
import kotlinx.coroutines.flow.FlowCollector

// Tears down the direct session once the detector reports a dropped GATT link.
internal class DirectTestLinkStateCollector(
    private val drop: LinkDropDetector,
    private val engine: RideEngine,
) : FlowCollector<GattState> {
    override suspend fun emit(value: GattState) {
        // Same reduction as LinkStateCollector, and a drop here also ends the direct session.
        if (drop.observe(isLinkUp(value))) engine.tearDownDirect()
    }
}
