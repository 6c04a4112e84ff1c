package app.zaldavio.phone

import app.zaldavio.core.WheelCandidate
import app.zaldavio.phone.session.HubWheelSession

/** Pins [candidate] as the wheel for [session] via [HubWheelSession.selectWheel]. */
internal suspend fun selectWheel(
    session: HubWheelSession,
    candidate: WheelCandidate,
) {
    // Delegates as is, and no check is made on candidate here.
    session.selectWheel(candidate)
}
