package app.zaldavio.phone

import app.zaldavio.core.RigDiagnostics
import kotlinx.coroutines.flow.FlowCollector

internal class DiagnosticsCollector(
    private val engine: RideEngine,
) : FlowCollector<RigDiagnostics> {
    override suspend fun emit(value: RigDiagnostics) {
        // The latest diagnostics replace the previous value, and nothing is accumulated.
        engine._rigDiagnostics.value = value
    }
}
