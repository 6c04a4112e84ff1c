package app.zaldavio.phone

import app.zaldavio.phone.session.HubWheelSession

/** Forwards [HubWheelSession.lighting] into [RideEngine._hubLighting]. */
internal suspend fun collectLighting(session: HubWheelSession, rideEngine: RideEngine) {
    // Suspends until the lighting flow completes, and each value overwrites the previous one.
    session.lighting.collect { rideEngine._hubLighting.value = it }
}
