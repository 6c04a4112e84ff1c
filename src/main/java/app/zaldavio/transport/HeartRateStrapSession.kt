package app.zaldavio.transport

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import app.zaldavio.core.HeartRateMeasurement
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Standard-BLE Heart-Rate-Strap link. There is no auth and no state machine — the strap is
 * live the instant its Heart-Rate GATT notifications come up. So this is a small
 * scan → connect → stream loop:
 *   * one connected peripheral, a self-healing reconnect loop, and the last strap
 *     remembered in SharedPreferences so it auto-rejoins.
 */
class HeartRateStrapSession(
    private val context: Context,
    private val scope: CoroutineScope,
) {
    enum class LinkState { IDLE, SCANNING, CONNECTING, CONNECTED, UNAVAILABLE }

    private val _state = MutableStateFlow(LinkState.IDLE)
    val state: StateFlow<LinkState> = _state.asStateFlow()

    /** Scan results, strongest first. */
    private val _discovered = MutableStateFlow<List<DiscoveredDevice>>(emptyList())
    val discovered: StateFlow<List<DiscoveredDevice>> = _discovered.asStateFlow()

    private val _connectedName = MutableStateFlow<String?>(null)
    val connectedName: StateFlow<String?> = _connectedName.asStateFlow()

    var onHeartRate: ((bpm: Int) -> Unit)? = null

    private val scanner = BleScanner(context)
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private var client: GattClient? = null
    private var connectJob: Job? = null     // the self-healing reconnect loop
    private var scanJob: Job? = null
    /**
     * Written from caller threads and read inside the loop coroutine.
     */
    @Volatile private var wantConnected = false

    val hasRememberedStrap: Boolean get() = prefs.getString(KEY_ADDR, null) != null

    /** Reconnect to the last remembered strap. */
    fun reconnectRemembered() {
        val addr = prefs.getString(KEY_ADDR, null) ?: return
        // The address alone is enough to reconnect. A missing name falls back to the default.
        val name = prefs.getString(KEY_NAME, null) ?: DEFAULT_NAME
        openLoop(addr, name)
    }

    // ── Scanning ───────────────────────────────────────────────────────────────

    @SuppressLint("MissingPermission")
    fun startScan() {
        val adapter = adapter()
        // A missing adapter and a disabled adapter both report UNAVAILABLE without starting a
        // scan.
        if (adapter == null) { _state.value = LinkState.UNAVAILABLE; return }
        if (!adapter.isEnabled) { _state.value = LinkState.UNAVAILABLE; return }
        _discovered.value = emptyList()
        // Only flip to SCANNING if we're not already connected to a strap.
        if (_state.value != LinkState.CONNECTED) _state.value = LinkState.SCANNING
        scanJob?.cancel()
        scanJob = scope.launch {
            scanner.scanHeartRateStraps().collect { d -> upsert(d) }
        }
    }

    fun stopScan() {
        scanJob?.cancel(); scanJob = null
        if (_state.value == LinkState.SCANNING) {
            // Stopping a scan while linked restores CONNECTED rather than IDLE.
            _state.value = if (client != null) LinkState.CONNECTED else LinkState.IDLE
        }
    }

    // ── Connect / disconnect ───────────────────────────────────────────────────

    /** Connect to a strap from the scan list and remember it so it is rejoined from now on. */
    fun connect(device: DiscoveredDevice) {
        stopScan()
        prefs.edit().putString(KEY_ADDR, device.address).putString(KEY_NAME, device.name).apply()
        openLoop(device.address, device.name)
    }

    /** Explicit disconnect + forget. */
    @SuppressLint("MissingPermission")
    fun disconnect() {
        // Cleared before teardown so a loop that is still running exits instead of retrying.
        wantConnected = false
        prefs.edit().remove(KEY_ADDR).remove(KEY_NAME).apply()
        teardown()
        _connectedName.value = null
        _state.value = LinkState.IDLE
    }

    /** The self-healing connect loop: keep (re)connecting to [address] until told to stop. */
    private fun openLoop(address: String, name: String) {
        teardown()
        wantConnected = true
        connectJob = scope.launch {
            while (wantConnected && isActive) {
                _state.value = LinkState.CONNECTING
                // The Boolean result is ignored. A failed pass and a dropped link both lead to the
                // same pause and retry.
                openAndStream(address, name)
                // Connection dropped (or never came up) — pause before retrying.
                _connectedName.value = null
                // Checked again after the pass so a disconnect during streaming ends the loop
                // without waiting out the delay.
                if (!wantConnected || !isActive) break
                delay(RECONNECT_DELAY_MS)
            }
            // Only a stopped loop reports IDLE. A loop replaced by another openLoop still sees
            // wantConnected true and leaves the state to its successor.
            if (!wantConnected) _state.value = LinkState.IDLE
        }
    }

    /**
     * One connect pass: connect → discover services → enable Heart-Rate notifications → stream.
     * Returns true if a link was established (before its eventual drop), false otherwise. Tears
     * down its own client either way.
     */
    private suspend fun openAndStream(address: String, name: String): Boolean {
        val adapter = adapter() ?: run { _state.value = LinkState.UNAVAILABLE; return false }
        val device = adapter.getRemoteDevice(address)
        val gc = GattClient(context, device).also { client = it }
        try {
            if (!gc.connect()) return false
            if (!gc.discoverServices()) return false
            val hr = gc.characteristic(BleUuids.HR_SERVICE, BleUuids.HR_MEASUREMENT) ?: return false

            // Decode Heart-Rate Measurement frames → bpm, and hand them up.
            val hrJob = scope.launch {
                gc.notifications.collect { n ->
                    if (n.uuid == BleUuids.HR_MEASUREMENT) {
                        HeartRateMeasurement.parseBpm(n.value)?.let { onHeartRate?.invoke(it) }
                    }
                }
            }
            if (!gc.enableNotifications(hr)) { hrJob.cancel(); return false }

            _state.value = LinkState.CONNECTED
            _connectedName.value = name

            // Block here streaming until the link drops, then return so the loop reconnects.
            try {
                gc.state.first { it == GattState.DISCONNECTED }
            } finally {
                // Required because hrJob outlives this call otherwise.
                hrJob.cancel()
            }
            return true
        } finally {
            gc.close()
            // A newer openLoop may already have installed its own client here; only clear the
            // field if it still points at this pass's client.
            if (client === gc) client = null
        }
    }

    private fun teardown() {
        connectJob?.cancel(); connectJob = null
        scanJob?.cancel(); scanJob = null
        client?.close(); client = null
    }

    private fun upsert(d: DiscoveredDevice) {
        // Replaces any earlier entry for the same address, then re-sorts by signal. For example,
        // entries at -60 and -45 dBm list the -45 one first.
        val list = _discovered.value.filterNot { it.address == d.address }
        _discovered.value = (list + d).sortedByDescending { it.rssi }
    }

    private fun adapter(): BluetoothAdapter? {
        val mgr = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        return mgr?.adapter
    }

    companion object {
        private const val PREFS = "lumia.hrStrap"
        private const val KEY_ADDR = "address"
        private const val KEY_NAME = "name"
        private const val DEFAULT_NAME = "Heart rate monitor"
        private const val RECONNECT_DELAY_MS = 2_000L
    }
}
