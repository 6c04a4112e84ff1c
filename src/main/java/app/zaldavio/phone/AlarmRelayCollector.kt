package app.zaldavio.phone

import app.zaldavio.core.AlarmFire
import kotlinx.coroutines.flow.FlowCollector

// Bei jedem Alarm sofort an die Uhr relayen.
internal class AlarmRelayCollector(
    private val engine: RideEngine,
) : FlowCollector<AlarmFire> {
    override suspend fun emit(value: AlarmFire) {
        // The alarm value itself is ignored, and every emission triggers one relay.
        engine.relayToWatch()
    }
}
