package app.zaldavio.transport

import android.bluetooth.BluetoothGattCharacteristic

import app.zaldavio.core.ControlEnvelope
import app.zaldavio.core.WheelControlFunction

suspend fun RigHubSession.writeControl(
    function: WheelControlFunction,
    value: Int,
    gatt: GattClient,
    ctrl: BluetoothGattCharacteristic,
) {
    // Each write takes a fresh counter, and a failed write is only logged, not retried.
    val payload = ControlEnvelope.encode(sequencer.next(), function, value)
    val ok = gatt.write(ctrl, payload, true)
    diag("$function props=${ctrl.properties} write=${if (ok) "OK" else "FAIL"} ctr=${sequencer.lastSent}")
}
