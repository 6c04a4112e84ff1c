/*
 * Keeps one BLE link to a charger and the flows that describe it. Scan results go into a list with
 * one entry per address, sorted by signal. connect tears down any earlier link, opens GATT,
 * subscribes to notifies, starts one writer coroutine draining a queue, and then queues an auth
 * handshake ahead of optional polling. Every outgoing frame passes through enqueue, which logs it
 * while capturing, and the writer spaces frames by a fixed delay. Incoming notifies update voltage
 * and the log, and a GATT disconnect resets the public flows to IDLE.
 */
package app.zaldavio.transport

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.content.Context
import app.zaldavio.core.ChargerCaptureLog
import app.zaldavio.core.ChargerControlling
import app.zaldavio.core.ChargerFrameDir
import app.zaldavio.core.KatasChargerProtocol
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * BLE charger transport: owns the GATT link — scan, connect, auth handshake,
 * telemetry poll, and serialized control writes — and exposes a
 * [ChargerControlling] facade. Notifies feed both the voltage flow and the
 * capture log.
 */
class KatasChargerSession(
    private val context: Context,
    private val scope: CoroutineScope,
) : ChargerControlling {

    /**
     * UNAVAILABLE is set when no adapter exists or, for a scan, when the adapter is disabled.
     */
    enum class LinkState { IDLE, SCANNING, CONNECTING, CONNECTED, UNAVAILABLE }

    private val scanner = BleScanner(context)

    private val _state = MutableStateFlow(LinkState.IDLE)
    val state: StateFlow<LinkState> = _state.asStateFlow()

    private val _discovered = MutableStateFlow<List<DiscoveredCharger>>(emptyList())
    val discovered: StateFlow<List<DiscoveredCharger>> = _discovered.asStateFlow()

    private val _connectedName = MutableStateFlow<String?>(null)
    val connectedName: StateFlow<String?> = _connectedName.asStateFlow()
    private val _connectedAddress = MutableStateFlow<String?>(null)
    val connectedAddress: StateFlow<String?> = _connectedAddress.asStateFlow()

    val capture = ChargerCaptureLog()

    /** True after beginCharging until stopCharging or a disconnect. */
    private val _outputCommanded = MutableStateFlow(false)
    val outputCommanded: StateFlow<Boolean> = _outputCommanded.asStateFlow()

    private val _voltage = MutableStateFlow<Float?>(null)
    override val voltage: Float? get() = _voltage.value
    val voltageFlow: StateFlow<Float?> = _voltage.asStateFlow()

    // Capture gate: frames + marks carry millisecond offsets from the capture start.
    private var capturing = false
    /**
     * Base for every capture offset; it is reset only when capture turns from off to on.
     */
    private var captureStartMs = 0L

    fun setCapturing(on: Boolean, nowMs: Long = System.currentTimeMillis()) {
        // Only an off-to-on switch clears the log; calling this with true again keeps existing
        // frames and the base. Example: start at 1000 ms, a frame at 1250 ms is stored at offset
        // 250.
        if (on && !capturing) { capture.clear(); captureStartMs = nowMs }
        capturing = on
    }

    fun markCapture(text: String, nowMs: Long = System.currentTimeMillis()) {
        if (capturing) capture.mark(nowMs - captureStartMs, text)
    }

    /**
     * Uses the system clock rather than a passed time, and encodes each byte as two uppercase hex
     * digits, so bytes 0x0A, 0xFF become "0AFF".
     */
    private fun recordFrame(dir: ChargerFrameDir, bytes: ByteArray) {
        if (!capturing) return
        capture.record(
            System.currentTimeMillis() - captureStartMs, dir,
            bytes.joinToString("") { "%02X".format(it) },
        )
    }

    // Scan

    private var scanJob: Job? = null

    /**
     * Clears earlier results and replaces any running scan job; while connected the state stays
     * CONNECTED instead of switching to SCANNING.
     */
    fun startScan() {
        val adapter = adapter()
        if (adapter == null || !adapter.isEnabled) {
            _state.value = LinkState.UNAVAILABLE
            return
        }
        _discovered.value = emptyList()
        if (_state.value != LinkState.CONNECTED) _state.value = LinkState.SCANNING
        scanJob?.cancel()
        scanJob = scope.launch {
            scanner.scanChargers().collect { d ->
                upsert(DiscoveredCharger(d.address, d.name, d.rssi))
            }
        }
    }

    /**
     * The state changes only if it was SCANNING, falling back to CONNECTED when a client is still
     * open.
     */
    fun stopScan() {
        scanJob?.cancel()
        scanJob = null
        if (_state.value == LinkState.SCANNING) {
            _state.value = if (client != null) LinkState.CONNECTED else LinkState.IDLE
        }
    }

    // Connect

    private var client: GattClient? = null
    /**
     * All these jobs, the channel and the characteristic are cleared by teardown.
     */
    private var connectJob: Job? = null
    private var stateJob: Job? = null
    private var notifyJob: Job? = null
    private var pollJob: Job? = null
    private var writerJob: Job? = null
    private var writeChar: BluetoothGattCharacteristic? = null
    private var writeChannel: Channel<ByteArray>? = null
    /** When on, telemetry is polled after connecting (default on). */
    var autoPoll = true

    /**
     * Cancels the old state watcher before teardown, so a DISCONNECTED from the old link cannot
     * reach a later teardown of the new one. On failure the name and address are cleared, but
     * voltage and outputCommanded are left as they were.
     */
    fun connect(address: String, name: String) {
        stopScan()
        connectJob?.cancel(); connectJob = null
        stateJob?.cancel(); stateJob = null
        teardown()
        connectJob = scope.launch {
            _state.value = LinkState.CONNECTING
            val ok = openAndStream(address, name)
            if (!ok) {
                teardown()
                _state.value = LinkState.IDLE
                _connectedName.value = null
                _connectedAddress.value = null
            }
        }
    }

    /**
     * Unlike a failed connect, this also clears outputCommanded and voltage.
     */
    fun disconnect() {
        stateJob?.cancel(); stateJob = null
        _outputCommanded.value = false
        connectJob?.cancel(); connectJob = null
        teardown()
        _connectedName.value = null
        _connectedAddress.value = null
        _voltage.value = null
        _state.value = LinkState.IDLE
    }

    /**
     * Returns false at the first failed step. The client is stored before connecting so that the
     * caller's teardown can close it.
     */
    private suspend fun openAndStream(address: String, name: String): Boolean {
        val adapter = adapter()
        if (adapter == null) { _state.value = LinkState.UNAVAILABLE; return false }
        val device = adapter.getRemoteDevice(address)
        val gatt = GattClient(context, device).also { client = it }

        if (!gatt.connect()) return false
        if (!gatt.discoverServices()) return false
        val notifyChar =
            gatt.characteristic(BleUuids.CHARGER_SERVICE, BleUuids.CHARGER_NOTIFY) ?: return false
        // Falls back to the notify characteristic when the service has no separate write
        // characteristic.
        writeChar =
            gatt.characteristic(BleUuids.CHARGER_SERVICE, BleUuids.CHARGER_WRITE)
                ?: gatt.characteristic(BleUuids.CHARGER_SERVICE, BleUuids.CHARGER_NOTIFY)

        // Only notifies from the notify characteristic are logged; when telemetryVoltage gives
        // null, the last voltage stays.
        notifyJob = scope.launch {
            gatt.notifications.collect { n ->
                if (n.uuid != BleUuids.CHARGER_NOTIFY) return@collect
                recordFrame(ChargerFrameDir.RECV, n.value)
                KatasChargerProtocol.telemetryVoltage(n.value)?.let { _voltage.value = it }
            }
        }

        if (!gatt.enableNotifications(notifyChar)) return false

        stateJob = scope.launch {
            gatt.state.collect { s ->
                if (s == GattState.DISCONNECTED) {
                    teardown()
                    _outputCommanded.value = false
                    _voltage.value = null
                    _state.value = LinkState.IDLE
                    _connectedName.value = null
                    _connectedAddress.value = null
                }
            }
        }

        // The writer must exist before the handshake is queued, because enqueue silently skips the
        // send when no channel exists.
        startWriter()
        _state.value = LinkState.CONNECTED
        _connectedName.value = name
        _connectedAddress.value = address

        // Polling waits one interval before its first frame, so the handshake is always first in
        // the queue.
        enqueue(KatasChargerProtocol.authHandshake())
        if (autoPoll) startPoll()
        gatt.markReady()
        return true
    }

    /**
     * The queue is unbounded, so trySend is not refused for lack of room. Frames are written one
     * at a time, each followed by a 150 ms pause, so three queued frames take at least 450 ms.
     */
    private fun startWriter() {
        val ch = Channel<ByteArray>(Channel.UNLIMITED)
        writeChannel = ch
        writerJob = scope.launch {
            for (frame in ch) {
                if (!isActive) break
                // Frames are dropped while there is no client or write characteristic.
                val gatt = client ?: continue
                val c = writeChar ?: continue
                gatt.write(c, frame, withoutResponse = false)
                delay(CONTROL_SPACING_MS)
            }
        }
    }

    /**
     * The first poll goes out 1500 ms after connecting, then one every 1500 ms until teardown
     * cancels the job.
     */
    private fun startPoll() {
        pollJob = scope.launch {
            while (isActive) {
                delay(POLL_INTERVAL_MS)
                enqueue(KatasChargerProtocol.pollTelemetry)
            }
        }
    }

    /**
     * The frame is logged as SENT before the send is attempted, even if it is then dropped.
     */
    private fun enqueue(frame: ByteArray) {
        recordFrame(ChargerFrameDir.SENT, frame)
        writeChannel?.trySend(frame)
    }

    // ChargerControlling

    override fun setVoltage(volts: Float) = enqueueUnit(KatasChargerProtocol.setVoltage(volts))
    override fun setCurrent(amps: Float) = enqueueUnit(KatasChargerProtocol.setCurrent(amps))
    /**
     * The flag is set when the command is queued, whether or not the write later succeeds.
     */
    override fun beginCharging() {
        _outputCommanded.value = true
        enqueueUnit(KatasChargerProtocol.output(true))
    }
    override fun stopCharging() {
        _outputCommanded.value = false
        enqueueUnit(KatasChargerProtocol.output(false))
    }
    private fun enqueueUnit(frame: ByteArray) { enqueue(frame) }

    fun isConnected(address: String) =
        _state.value == LinkState.CONNECTED && _connectedAddress.value == address

    /** Raw ASCII `AT+NAME<name>` write (not protocol-framed). */
    fun renameOnAir(name: String) {
        // Goes through the same log, queue and spacing as protocol frames.
        enqueue("AT+NAME$name".toByteArray(Charsets.UTF_8))
    }

    /**
     * Cancels the jobs before closing the channel and the client. The public flows are left to
     * callers to reset.
     */
    private fun teardown() {
        pollJob?.cancel(); pollJob = null
        notifyJob?.cancel(); notifyJob = null
        writerJob?.cancel(); writerJob = null
        writeChannel?.close(); writeChannel = null
        writeChar = null
        client?.close(); client = null
    }

    private fun upsert(c: DiscoveredCharger) {
        // A repeat address replaces its older entry, and the list is sorted strongest first, so
        // -40 comes before -70.
        _discovered.value = (_discovered.value.filterNot { it.address == c.address } + c)
            .sortedByDescending { it.rssi }
    }

    /**
     * Null when the system service is not a BluetoothManager or it has no adapter.
     */
    private fun adapter(): BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    companion object {
        /** Telemetry poll interval. */
        private const val POLL_INTERVAL_MS = 1500L
        /** Delay between consecutive control writes. */
        private const val CONTROL_SPACING_MS = 150L
    }
}
