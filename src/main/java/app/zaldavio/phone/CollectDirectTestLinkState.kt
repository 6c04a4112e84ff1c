package app.zaldavio.phone

import app.zaldavio.core.LinkDropDetector
import app.zaldavio.transport.GattState
import kotlinx.coroutines.flow.StateFlow

/**
 * Returns only by cancellation, since a StateFlow never completes.
 */
internal suspend fun collectDirectTestLinkState(
    stateFlow: StateFlow<GattState>,
    drop: LinkDropDetector,
    engine: RideEngine,
) = stateFlow.collect(DirectTestLinkStateCollector(drop, engine))
