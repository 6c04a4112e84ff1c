package app.zaldavio.phone

import app.zaldavio.phone.session.HubWheelSession

/**
 * Suspends for as long as the hub diagnostics flow emits.
 */
internal suspend fun collectHubDiagnostics(
    engine: RideEngine,
    session: HubWheelSession,
) = session.diagnostics.collect(DiagnosticsCollector(engine))
