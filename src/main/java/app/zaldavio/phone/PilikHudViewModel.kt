package app.zaldavio.phone

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.zaldavio.core.AccessoryFirmwareVersion
import app.zaldavio.core.HudBatteryPosition
import app.zaldavio.core.HudDisplayConfig
import app.zaldavio.core.HudDutyGaugeSide
import app.zaldavio.core.HudDutyGaugeSupport
import app.zaldavio.phone.accessory.PairedLumpiaStore
import app.zaldavio.transport.AccessorySetupSession
import app.zaldavio.transport.BleScanner
import app.zaldavio.transport.DiscoveredDevice
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Backing store for the **PILIK HUD CONTROL**: scanning for accessories, connecting to one
 * and editing its HUD display config.
 */
class PilikHudViewModel(application: Application) : AndroidViewModel(application) {

    private val scanner = BleScanner(application)

    private val session = AccessorySetupSession(application)

    private var scanJob: Job? = null

    private val _piliks = MutableStateFlow<List<DiscoveredDevice>>(emptyList())
    val piliks: StateFlow<List<DiscoveredDevice>> = _piliks.asStateFlow()

    private val _scanning = MutableStateFlow(false)
    val scanning: StateFlow<Boolean> = _scanning.asStateFlow()

    private val _connecting = MutableStateFlow(false)
    val connecting: StateFlow<Boolean> = _connecting.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    val connectedAddress: StateFlow<String?> = session.connectedAddress
    val firmware: StateFlow<app.zaldavio.core.AccessoryFirmwareVersion?> = session.firmware
    val config: StateFlow<HudDisplayConfig?> = session.config

    fun supportsDutyGauge(fw: AccessoryFirmwareVersion?): Boolean =
        HudDutyGaugeSupport.isSupported(fw)

    fun startScan() {
        // A second call while a scan runs returns here, so only one collector is ever active.
        if (_scanning.value) return
        _error.value = null
        _piliks.value = emptyList()
        _scanning.value = true
        scanJob = viewModelScope.launch {
            // Keyed by address: a peripheral advertises repeatedly during a
            // single scan, so this dedupes while keeping first-seen order.
            val seen = LinkedHashMap<String, DiscoveredDevice>()
            scanner.scanAccessories().collect { device ->
                seen[device.address] = device
                // Each advert publishes a new snapshot list, so observers never hold the map's
                // live view.
                _piliks.value = seen.values.toList()
            }
        }
    }

    fun stopScan() {
        scanJob?.cancel()
        scanJob = null
        _scanning.value = false
    }

    /**
     * Opens a link to [device]. On success the device is recorded as paired; on failure
     * an error message is published.
     */
    fun connect(device: DiscoveredDevice) {
        // Any running scan ends before the link is opened.
        stopScan()
        _connecting.value = true
        _error.value = null
        viewModelScope.launch {
            val ok = session.open(device.address)
            // Cleared before the outcome is handled, so connecting drops to false whether or not
            // the link opened.
            _connecting.value = false
            // The pairing is recorded by device name, not by address.
            if (ok) PairedLumpiaStore.get(getApplication()).record(device.name)
            else _error.value = getApplication<Application>().getString(R.string.pilik_connect_failed)
        }
    }

    fun disconnect() = session.close()

    fun setBrightness(value: Int) =
        update { it.copy(brightness = value.coerceIn(0, 100)) }

    fun setBatteryPosition(pos: HudBatteryPosition) =
        update { it.copy(batteryPosition = pos) }

    fun setDutyGaugeEnabled(on: Boolean) = update { it.copy(dutyGaugeEnabled = on) }

    fun setDutyGaugeSide(side: HudDutyGaugeSide) =
        update { it.copy(dutyGaugeSide = side) }

    /**
     * Applies [transform] to the current config (or the defaults if the device hasn't
     * answered yet) and writes the result.
     */
    private fun update(transform: (HudDisplayConfig) -> HudDisplayConfig) {
        // The base config is read at call time, not inside the launched write, so quick successive
        // edits can start from the same snapshot.
        val current = session.config.value ?: app.zaldavio.core.HudDisplayConfig.defaults
        viewModelScope.launch { session.writeConfig(transform(current)) }
    }

    /**
     * The scan job would end with viewModelScope anyway; stopScan also resets the scanning flag.
     */
    override fun onCleared() {
        stopScan()
        session.close()
    }
}
