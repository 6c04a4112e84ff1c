package app.zaldavio.phone

import app.zaldavio.core.LinkDropDetector
import app.zaldavio.transport.GattState
import kotlinx.coroutines.flow.FlowCollector

// Tears down the direct session once the detector reports a dropped GATT link.
internal class LinkStateCollector(
    private val drop: LinkDropDetector,
    private val engine: RideEngine,
) : FlowCollector<GattState> {
    override suspend fun emit(value: GattState) {
        // States reduce to up or down, and the detector decides which transition counts as a drop.
        if (drop.observe(isLinkUp(value))) engine.tearDownDirect()
    }
}
