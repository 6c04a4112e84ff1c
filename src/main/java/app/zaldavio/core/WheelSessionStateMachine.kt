/*
 * Folds connection and telemetry events into one WheelState; each handle call replaces the state
 * and returns it. Most events set a fixed state, while telemetry and staleness depend on the
 * current one.
 */
package app.zaldavio.core

/**
 * Tracks the wheel session state from connection and telemetry events.
 */
class WheelSessionStateMachine {
    var state: WheelState = WheelState.IDLE
        private set

    sealed interface Event {
        data object ScanStarted : Event
        data object PeripheralDiscovered : Event
        data object Connected : Event
        data object NotifySubscribed : Event
        data class TelemetryDecoded(val voltage: Double) : Event
        data object StalenessTimeout : Event
        data object Disconnected : Event
    }

    fun handle(event: Event): WheelState {
        // Telemetry with voltage above zero turns HANDSHAKING, LIVE or STALLED into LIVE;
        // otherwise the state is kept, so 48.0 V while CONNECTING stays CONNECTING.
        state = when (event) {
            Event.ScanStarted -> WheelState.SCANNING
            Event.PeripheralDiscovered -> WheelState.CONNECTING
            Event.Connected -> WheelState.CONNECTING
            Event.NotifySubscribed -> WheelState.HANDSHAKING
            is Event.TelemetryDecoded ->
                if (event.voltage > 0.0 && (state == WheelState.HANDSHAKING || state == WheelState.LIVE || state == WheelState.STALLED)) WheelState.LIVE
                else state
            // Only LIVE can stall; a timeout in any other state changes nothing.
            Event.StalenessTimeout -> if (state == WheelState.LIVE) WheelState.STALLED else state
            Event.Disconnected -> WheelState.DISCONNECTED
        }
        return state
    }
}
