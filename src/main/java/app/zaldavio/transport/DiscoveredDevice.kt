/*
 * Pairs a found device's address, name, signal strength and service UUIDs, deriving hub and
 * accessory flags from those UUIDs.
 */
package app.zaldavio.transport

import app.zaldavio.core.WheelBrand
import java.util.UUID

data class DiscoveredDevice(
    val address: String,
    val name: String,
    val rssi: Int,
    val serviceUuids: List<UUID>,
) {
    /**
     * Recomputed from the name on each access and never cached.
     */
    val brandHint: WheelBrand get() = WheelBrand.guess(name)
    val isHub: Boolean get() = serviceUuids.any { it == BleUuids.RIG_SERVICE }
    val isAccessory: Boolean get() = serviceUuids.any { it == BleUuids.ACCESSORY_SETUP_SERVICE }
}
