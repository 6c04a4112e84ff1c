package app.zaldavio.phone

import app.zaldavio.phone.session.HubWheelSession
import kotlinx.coroutines.flow.FlowCollector

internal class DisplayBrightnessCollector(
    private val engine: RideEngine,
    private val session: HubWheelSession,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        engine._displayBrightness.value = value
        // The support flag is re-read from the session on every brightness emission.
        engine._displayBrightnessSupported.value = session.displayBrightnessSupported
    }
}
