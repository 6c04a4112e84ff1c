package app.zaldavio.phone

import app.zaldavio.phone.session.WheelSession

/**
 * Suspends until the session's telemetry flow completes, using one collector per call.
 */
internal suspend fun collectTelemetry(
    engine: RideEngine,
    session: WheelSession,
    hub: Boolean,
) = session.telemetry.collect(TelemetryFrameCollector(engine, hub))
