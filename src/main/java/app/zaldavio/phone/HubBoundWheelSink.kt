package app.zaldavio.phone

import app.zaldavio.core.WheelCandidate

import kotlinx.coroutines.flow.FlowCollector

/** Mirrors [HubWheelSession.hubBoundWheel] into [RideEngine._hubBoundWheel]. */
internal class HubBoundWheelSink(
    private val rideEngine: RideEngine,
) : FlowCollector<WheelCandidate?> {
    override suspend fun emit(value: WheelCandidate?) {
        // A null emission is written through as is, clearing the bound wheel.
        rideEngine._hubBoundWheel.value = value
    }
}
