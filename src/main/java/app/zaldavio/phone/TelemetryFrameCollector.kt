package app.zaldavio.phone

import app.zaldavio.core.RigTelemetry
import kotlinx.coroutines.flow.FlowCollector

// Jeder Telemetrie-Frame geht an onFrame.
internal class TelemetryFrameCollector(
    private val engine: RideEngine,
    private val hub: Boolean,
) : FlowCollector<RigTelemetry> {
    override suspend fun emit(value: RigTelemetry) {
        // The hub flag is fixed at construction and is passed with every frame.
        engine.onFrame(hub, value)
    }
}
