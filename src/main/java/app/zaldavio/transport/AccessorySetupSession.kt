package app.zaldavio.transport

import android.bluetooth.BluetoothManager
import android.content.Context
import app.zaldavio.core.AccessoryFirmwareVersion
import app.zaldavio.core.HudDisplayConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Connection for the accessory HUD setup/config UI.
 *
 *  Connects to the accessory, reads firmware version + config once, writes a
 *  whole [HudDisplayConfig] on request and stays connected until [close]. */
class AccessorySetupSession(private val context: Context) {

    private var client: GattClient? = null

    val state: StateFlow<GattState>?
        get() = client?.state

    private val _firmware = MutableStateFlow<AccessoryFirmwareVersion?>(null)
    val firmware: StateFlow<AccessoryFirmwareVersion?> = _firmware.asStateFlow()

    private val _config = MutableStateFlow<HudDisplayConfig?>(null)
    val config: StateFlow<HudDisplayConfig?> = _config.asStateFlow()
    /** Address of the currently connected accessory, or `null`. */
    private val _connectedAddress = MutableStateFlow<String?>(null)
    val connectedAddress: StateFlow<String?> = _connectedAddress.asStateFlow()

    /** Connect to [address], holding it for writes until [close]. */
    suspend fun open(address: String): Boolean {
        // Drops any previous connection and its cached values before connecting elsewhere.
        close()
        val bm = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val device = bm.adapter.getRemoteDevice(address)
        val next = GattClient(context, device)
        // Assigned before connecting so the failure paths' close() also closes this client.
        client = next
        if (!next.connect()) { close(); return false }
        if (!next.discoverServices()) { close(); return false }

        // Firmware is optional: a missing characteristic or failed read leaves it null without
        // failing open.
        next.characteristic(BleUuids.ACCESSORY_SETUP_SERVICE, BleUuids.ACCESSORY_FW_VERSION)
            ?.let { next.read(it) }?.let { _firmware.value = AccessoryFirmwareVersion.decode(it) }

        // The config characteristic is required; without it the session cannot write, so open
        // fails.
        val cfg = next.characteristic(BleUuids.ACCESSORY_SETUP_SERVICE, BleUuids.ACCESSORY_CONFIG)
            ?: run { close(); return false }
        // A failed read still lets open succeed, with config left null.
        _config.value = next.read(cfg)?.let { HudDisplayConfig.decode(it) }

        // Marked ready only after the initial reads are done.
        next.markReady()
        _connectedAddress.value = address
        return true
    }

    /** Re-read the config from the accessory. */
    suspend fun refreshConfig(): HudDisplayConfig? {
        val bound = client ?: return null
        val cfg = bound.characteristic(BleUuids.ACCESSORY_SETUP_SERVICE, BleUuids.ACCESSORY_CONFIG)
            ?: return null
        val decoded = bound.read(cfg)?.let { HudDisplayConfig.decode(it) }
        // A failed read keeps the last known config.
        if (decoded != null) _config.value = decoded
        return decoded
    }

    /** Write the encoded [newConfig] without response; returns whether the write succeeded. */
    suspend fun writeConfig(newConfig: HudDisplayConfig): Boolean {
        val bound = client ?: return false
        val cfg = bound.characteristic(BleUuids.ACCESSORY_SETUP_SERVICE, BleUuids.ACCESSORY_CONFIG)
            ?: return false
        // Without response, success means the write was sent, not that the accessory applied it;
        // the cache is updated on that basis.
        val ok = bound.write(cfg, newConfig.encode(), withoutResponse = true)
        if (ok) _config.value = newConfig
        return ok
    }

    fun close() {
        client?.close()
        client = null
        _connectedAddress.value = null
        _config.value = null
        _firmware.value = null
    }
}
