package app.zaldavio.phone

import app.zaldavio.phone.session.WheelSession
import app.zaldavio.transport.DiscoveredDevice

internal suspend fun connectDevice(
    engine: RideEngine,
    session: WheelSession,
    device: DiscoveredDevice,
    hub: Boolean,
) {
    val ok = session.connect(device.address, device.name)
    // Cleared on success and failure alike, before either branch runs.
    engine._connectingAddress.value = null
    // A failed connect stores nothing and skips the hub assertion.
    if (!ok) {
        engine._ui.value =
            engine._ui.value.copy(
                error = engine.app.getString(R.string.device_connect_failed, device.name),
            )
        engine.refreshSource()
        return
    }
    if (hub) {
        // Gerät als zuletzt verbunden merken.
        engine.lastDeviceStore.save(device.address, device.name)
    } else {
        // Direct wheels are remembered separately from hub devices.
        engine.lastDeviceStore.saveWheel(device.address, device.name)
    }
    engine.refreshSource()
    // The pack class goes to the hub only after a successful connect.
    if (hub) engine.assertPackClassToHub()
}
