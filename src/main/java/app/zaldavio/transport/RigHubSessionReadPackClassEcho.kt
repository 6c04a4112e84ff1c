package app.zaldavio.transport

import android.bluetooth.BluetoothGattCharacteristic

import kotlin.jvm.internal.Ref

private suspend fun readPackClassEcho(
    echo: Ref.ObjectRef<ByteArray>,
    gatt: GattClient,
    header: BluetoothGattCharacteristic,
) {
    // The function returns Unit, so the read bytes reach the caller through echo.element.
    echo.element = gatt.read(header)
}
