package app.zaldavio.phone

import app.zaldavio.phone.session.HubWheelSession

/**
 * Delegates to the session and suspends until its setWheelScan call returns.
 */
private suspend fun setWheelScan(session: HubWheelSession, start: Boolean) {
    session.setWheelScan(start)
}
