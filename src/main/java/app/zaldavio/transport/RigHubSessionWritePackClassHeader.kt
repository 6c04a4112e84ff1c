package app.zaldavio.transport

import android.bluetooth.BluetoothGattCharacteristic

private suspend fun writePackClassHeader(
    gatt: GattClient,
    header: BluetoothGattCharacteristic,
    cellCount: Int,
    sourceId: Int,
) {
    // Each value keeps only its low 8 bits, so 300 is sent as 44.
    gatt.write(header, byteArrayOf(cellCount.toByte(), sourceId.toByte()), true)
}
