package app.zaldavio.transport

import android.bluetooth.BluetoothGattCharacteristic

private suspend fun writeRawPayload(
    gatt: GattClient,
    characteristic: BluetoothGattCharacteristic,
    payload: ByteArray,
) {
    // The payload goes out as given, with no envelope or counter, unlike writeControl.
    gatt.write(characteristic, payload, true)
}
