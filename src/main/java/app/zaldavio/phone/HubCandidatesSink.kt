package app.zaldavio.phone

import app.zaldavio.core.WheelCandidate

import kotlinx.coroutines.flow.FlowCollector

/** Mirrors [HubWheelSession.hubWheelCandidates] into [RideEngine._hubWheelCandidates]. */
internal class HubCandidatesSink(
    private val rideEngine: RideEngine,
) : FlowCollector<List<WheelCandidate>> {
    override suspend fun emit(value: List<WheelCandidate>) {
        // This replaces the whole list rather than merging, so an empty emission clears the
        // candidates.
        rideEngine._hubWheelCandidates.value = value
    }
}
