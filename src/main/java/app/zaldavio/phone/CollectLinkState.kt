package app.zaldavio.phone

import app.zaldavio.core.LinkDropDetector
import app.zaldavio.transport.GattState
import kotlinx.coroutines.flow.StateFlow

/**
 * A StateFlow never completes, so this returns only by cancellation.
 */
internal suspend fun collectLinkState(
    stateFlow: StateFlow<GattState>,
    drop: LinkDropDetector,
    engine: RideEngine,
) = stateFlow.collect(LinkStateCollector(drop, engine))
