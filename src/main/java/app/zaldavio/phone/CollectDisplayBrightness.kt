package app.zaldavio.phone

import app.zaldavio.phone.session.HubWheelSession

/**
 * The session also supplies the support flag read on each emission.
 */
internal suspend fun collectDisplayBrightness(
    engine: RideEngine,
    session: HubWheelSession,
) = session.displayBrightness.collect(DisplayBrightnessCollector(engine, session))
