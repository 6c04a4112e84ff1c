package app.zaldavio.phone

import app.zaldavio.phone.session.HubWheelSession

/** Forwards [HubWheelSession.hubWheelCandidates] into [RideEngine._hubWheelCandidates]. */
internal suspend fun collectHubCandidates(session: HubWheelSession, rideEngine: RideEngine) {
    // Suspends for the flow's lifetime, and only the latest list is kept.
    session.hubWheelCandidates.collect(HubCandidatesSink(rideEngine))
}
