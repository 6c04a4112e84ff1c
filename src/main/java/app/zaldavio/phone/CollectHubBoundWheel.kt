package app.zaldavio.phone

import app.zaldavio.phone.session.HubWheelSession

/** Forwards [HubWheelSession.hubBoundWheel] into [RideEngine._hubBoundWheel]. */
internal suspend fun collectHubBoundWheel(session: HubWheelSession, rideEngine: RideEngine) {
    // Suspends until the bound-wheel flow completes and mirrors every emission.
    session.hubBoundWheel.collect(HubBoundWheelSink(rideEngine))
}
