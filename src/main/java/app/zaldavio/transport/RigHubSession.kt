package app.zaldavio.transport

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import app.zaldavio.core.ControlEnvelope
import app.zaldavio.core.ControlWritePacer
import app.zaldavio.core.ControlWriteSequencer
import app.zaldavio.core.DeviceCapabilities
import app.zaldavio.core.DiscoveredRigChars
import app.zaldavio.core.DisplayBrightnessScale
import app.zaldavio.core.EffectConfig
import app.zaldavio.core.LightingLink
import app.zaldavio.core.RigDeviceIdentity
import app.zaldavio.core.RigDiagnostics
import app.zaldavio.core.RigDisconnectReason
import app.zaldavio.core.RigTelemetry
import app.zaldavio.core.RigTelemetryMerger
import app.zaldavio.core.TurnState
import app.zaldavio.core.WheelCandidate
import app.zaldavio.core.WheelControlFunction
import app.zaldavio.core.WheelSelectionFrame
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.util.UUID

// BLE link to rig-hub: connect → discover → subscribe → resolve.
// Exposes decoded RigTelemetry plus lighting, identity, wheel binding and
// transport diagnostics.
@SuppressLint("MissingPermission")
class RigHubSession(private val context: Context, private val scope: CoroutineScope) {

    private var client: GattClient? = null

    /** Proxy auf den State des aktuellen Clients (neu pro Verbindungsversuch). */
    val state: StateFlow<GattState>? get() = client?.state

    /** rig-hub Scanner. */
    val scanner = BleScanner(context)

    private val _telemetry = MutableStateFlow<RigTelemetry?>(null)
    val telemetry: StateFlow<RigTelemetry?> = _telemetry.asStateFlow()

    private val _lighting = MutableStateFlow(LightingLink.NONE)
    val lighting: StateFlow<LightingLink> = _lighting.asStateFlow()

    /** Device identity, read once after connect. */
    private val _identity = MutableStateFlow<RigDeviceIdentity?>(null)
    val identity: StateFlow<RigDeviceIdentity?> = _identity.asStateFlow()

    /** Rig-display brightness as reported by the device. Null until the first
        read or notify. */
    private val _displayBrightness = MutableStateFlow<Int?>(null)
    val displayBrightness: StateFlow<Int?> = _displayBrightness.asStateFlow()
    var displayBrightnessSupported = false
        private set

    /** Wheels reported by the hub during a wheel scan. */
    private val _wheelCandidates = MutableStateFlow<List<WheelCandidate>>(emptyList())
    val wheelCandidates: StateFlow<List<WheelCandidate>> = _wheelCandidates.asStateFlow()

    /** Wheel the hub is bound to, or null. */
    private val _boundWheel = MutableStateFlow<WheelCandidate?>(null)
    val boundWheel: StateFlow<WheelCandidate?> = _boundWheel.asStateFlow()

    /** Transport-layer diagnostics (notify pipeline). */
    private val _diagnostics = MutableStateFlow(RigDiagnostics())
    val diagnostics: StateFlow<RigDiagnostics> = _diagnostics.asStateFlow()

    /** Why the last link dropped. */
    @Volatile
    var lastDisconnectReason: RigDisconnectReason? = null
        private set

    private val merger = RigTelemetryMerger()
    private var notifyJob: Job? = null

    private val sequencer = ControlWriteSequencer()
    private val pacer = ControlWritePacer(CONTROL_SPACING_MS)
    private val mainHandler = Handler(Looper.getMainLooper())

    suspend fun connect(address: String): Boolean {
        disconnect() // one active link at a time
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        val device = adapter.getRemoteDevice(address)
        // Every failed attempt overwrites this, so the "?" placeholder is reported only if no
        // attempt runs at all.
        var lastFail = "?"
        repeat(CONNECT_ATTEMPTS) { attempt ->
            if (attempt > 0) delay(RETRY_DELAY_MS)
            // Neuer Client pro Versuch.
            val gatt = GattClient(context, device).also { client = it }
            // Reset per attempt so merger, write ordering, pacing and diagnostics left over from a
            // failed attempt never carry into the next one.
            merger.reset(); sequencer.reset(); pacer.reset(); _diagnostics.value = RigDiagnostics()
            if (!gatt.connect()) {
                lastFail = "connect st=${gatt.lastConnectStatus}"; disconnect(); return@repeat
            }
            if (!runMtuHandshake(gatt)) {
                lastFail = "unreachable"; disconnect(); return@repeat
            }
            if (!gatt.discoverServices()) {
                lastFail = "discover fail (mtu=${gatt.negotiatedMtu})"; disconnect(); return@repeat
            }
            // Post-discovery: back to balanced priority; MTU/Phy untouched.
            gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED)
            // Only the telemetry characteristic is required. Rich telemetry is optional and
            // checked again further down.
            val telemetry = gatt.characteristic(BleUuids.RIG_SERVICE, BleUuids.RIG_TELEMETRY)
            val richTelemetry = gatt.characteristic(BleUuids.RIG_SERVICE, BleUuids.RIG_RICH_TELEMETRY)
            if (telemetry == null) {
                lastFail = "no -0005 telemetry char"; disconnect(); return@repeat
            }
            // Launch the parse collector BEFORE enabling notify so the first
            // sample is never missed.
            notifyJob = scope.launch { collectNotifications(gatt) }
            _diagnostics.value = _diagnostics.value.copy(
                telemetryCharProps = charPropsText(telemetry.properties),
            )
            // This is the only subscription whose failure aborts the attempt. The optional ones
            // below ignore their result or merely record it.
            if (!gatt.enableNotifications(telemetry)) {
                lastFail = "notify enable fail"; disconnect(); return@repeat
            }
            // Diagnostics were reset at the start of this attempt, so the counter reads 1 after a
            // successful connect.
            _diagnostics.value = _diagnostics.value.copy(
                telemetrySubscribed = true,
                notifyStateEventCount = _diagnostics.value.notifyStateEventCount + 1,
            )
            if (richTelemetry != null) gatt.enableNotifications(richTelemetry)
            // BMS relay: remember whether the subscription took.
            gatt.characteristic(BleUuids.RIG_SERVICE, BleUuids.RIG_BMS_RELAY)?.let {
                // The flag is assigned only when the relay characteristic exists.
                bmsRelaySubscribed = gatt.enableNotifications(it)
            }
            // Wheel candidate list: subscribe if present.
            gatt.characteristic(BleUuids.RIG_SERVICE, BleUuids.RIG_WHEEL_LIST)?.let { gatt.enableNotifications(it) }
            resolveLighting(gatt)
            resolveIdentity(gatt)
            resolveDisplayBrightness(gatt)
            resolveBoundWheel(gatt)
            // Snapshot of the discovered characteristics for diagnostics.
            captureCharSnapshot(gatt)
            // Reached only after mandatory telemetry notify is enabled and every resolve step has
            // run.
            gatt.markReady()
            // The first successful attempt returns, and any remaining attempts are skipped.
            return true
        }
        // Written after the loop because each failed attempt's disconnect() resets diagnostics.
        // This field keeps only the last attempt's reason.
        _diagnostics.value = _diagnostics.value.copy(lastError = lastFail)
        diag("connect FAILED (x$CONNECT_ATTEMPTS): $lastFail")
        return false
    }

    private suspend fun collectNotifications(gatt: GattClient) {
        gatt.notifications.collect { n ->
            noteNotify(n)
            // Relay payloads go only to the callback and never reach the telemetry merger.
            if (n.uuid == BleUuids.RIG_BMS_RELAY) {
                onBmsRelayNotify?.invoke(n.value)
                return@collect
            }
            if (n.uuid == BleUuids.RIG_WHEEL_LIST) {
                val c = WheelSelectionFrame.decodeCandidate(n.value) ?: return@collect
                // Drops any earlier entry with the same address, so each wheel appears once, strongest
                // signal first.
                _wheelCandidates.value =
                    (_wheelCandidates.value.filterNot { it.addr.contentEquals(c.addr) } + c)
                        .sortedByDescending { it.rssi }
                return@collect
            }
            if (n.uuid == BleUuids.RIG_DISPBRIGHT) {
                DisplayBrightnessScale.parseWireValue(n.value)?.let { _displayBrightness.value = it }
                return@collect
            }
            val packet: RigTelemetry? = when (n.uuid) {
                BleUuids.RIG_TELEMETRY -> merger.onBaseFrame(n.value)
                BleUuids.RIG_RICH_TELEMETRY -> merger.onRichFrame(n.value)
                else -> null
            }
            // A frame the merger turns into null changes neither telemetry nor counters; rich and base
            // frames are counted separately.
            if (packet != null) {
                _telemetry.value = packet
                val d = _diagnostics.value
                _diagnostics.value = when (n.uuid) {
                    BleUuids.RIG_RICH_TELEMETRY -> d.copy(richFrameCount = d.richFrameCount + 1)
                    else -> d.copy(decodedFrameCount = d.decodedFrameCount + 1)
                }
            }
        }
    }

    /** Bumps the notify-pipeline evidence counters + records WHICH characteristic
        fired. */
    private fun noteNotify(n: CharNotification) {
        // Rig characteristics differ only in the UUID's second group, which this takes.
        // For example, "a2af2400-0005-…" is recorded as "-0005".
        val short = n.uuid.toString().substring(9, 13)
        var d = _diagnostics.value.copy(
            valueCallbackCount = _diagnostics.value.valueCallbackCount + 1,
            lastValueCharShortId = "-$short",
        )
        if (n.uuid == BleUuids.RIG_TELEMETRY) {
            // The prefix holds at most RAW_PREFIX_BYTES bytes. It is masked to unsigned so a byte
            // of -16 prints as "F0", and [1, -16] becomes "01 F0". An empty payload gives "".
            d = d.copy(
                rawTelemetryCount = d.rawTelemetryCount + 1,
                lastRawLength = n.value.size,
                lastRawPrefixHex = n.value.take(RAW_PREFIX_BYTES)
                    .joinToString(" ") { "%02X".format(it.toInt() and 0xFF) },
            )
        } else if (n.uuid == BleUuids.RIG_BMS_RELAY) {
            d = d.copy(bmsRelayNotifyCount = d.bmsRelayNotifyCount + 1)
        }
        _diagnostics.value = d
    }

    /** True if the rig service exposes [uuid]. */
    private fun hasCharacteristic(client: GattClient, uuid: java.util.UUID): Boolean =
        client.characteristic(BleUuids.RIG_SERVICE, uuid) != null

    private fun captureCharSnapshot(gatt: GattClient) {
        val d = _diagnostics.value
        _diagnostics.value = d.copy(
            chars = DiscoveredRigChars(
                hasSnapshot = true,
                totalInService = gatt.characteristicCount(BleUuids.RIG_SERVICE) ?: 0,
                light = hasCharacteristic(gatt, BleUuids.RIG_LIGHT),
                telemetry = hasCharacteristic(gatt, BleUuids.RIG_TELEMETRY),
                richTelemetry = hasCharacteristic(gatt, BleUuids.RIG_RICH_TELEMETRY),
                wheelControl = hasCharacteristic(gatt, BleUuids.RIG_WHEEL_CONTROL),
                deviceId = hasCharacteristic(gatt, BleUuids.RIG_DEVICE_ID),
                wheelScan = hasCharacteristic(gatt, BleUuids.RIG_WHEEL_SCAN),
                wheelList = hasCharacteristic(gatt, BleUuids.RIG_WHEEL_LIST),
                wheelSelect = hasCharacteristic(gatt, BleUuids.RIG_WHEEL_SELECT),
                wheelBound = hasCharacteristic(gatt, BleUuids.RIG_WHEEL_BOUND),
                displayBrightness = hasCharacteristic(gatt, BleUuids.RIG_DISPBRIGHT),
                bmsRelay = hasCharacteristic(gatt, BleUuids.RIG_BMS_RELAY),
            ),
        )
    }

    /** Human GATT properties line, e.g. `WRITE_NR|NOTIFY`. */
    private fun charPropsText(props: Int): String {
        // For example, props 0x14 (WRITE_NO_RESPONSE 0x04 + NOTIFY 0x10) gives "WRITE_NR|NOTIFY".
        val parts = buildList {
            if (props and BluetoothGattCharacteristic.PROPERTY_READ != 0) add("READ")
            if (props and BluetoothGattCharacteristic.PROPERTY_WRITE != 0) add("WRITE")
            if (props and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0) add("WRITE_NR")
            if (props and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) add("NOTIFY")
            if (props and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0) add("INDICATE")
        }
        // Flags outside the five listed fall back to hex, so props 0x01 gives "0x01" and 0 gives
        // "0x00".
        return if (parts.isEmpty()) "0x%02X".format(props) else parts.joinToString("|")
    }

    /** Lighting support from char presence; capabilities decoded from the CAPS
        char when it is present and readable. */
    private suspend fun resolveLighting(gatt: GattClient) {
        val hasConfig = gatt.characteristic(BleUuids.RIG_SERVICE, BleUuids.RIG_EFFECT_CONFIG) != null
        val hasTxn = gatt.characteristic(BleUuids.RIG_SERVICE, BleUuids.RIG_EFFECT_TXN) != null
        val capsChar = gatt.characteristic(BleUuids.RIG_SERVICE, BleUuids.RIG_CAPS)
        // Capabilities stay null when the CAPS char is missing or its read fails.
        // capabilitiesSupported then becomes false, and sendEffectConfig falls back to the base
        // format.
        val capabilities = capsChar?.let { gatt.read(it)?.let { bytes -> DeviceCapabilities.decode(bytes) } }
        _lighting.value = LightingLink(hasConfig, hasTxn, capabilities != null, capabilities)
    }

    /** Device ID: an absent char is a silent skip; a failed read or parse leaves
        identity null. */
    private suspend fun resolveIdentity(gatt: GattClient) {
        val c = gatt.characteristic(BleUuids.RIG_SERVICE, BleUuids.RIG_DEVICE_ID) ?: return
        val bytes = gatt.read(c)
        _identity.value = bytes?.let { RigDeviceIdentity.parse(it) }
    }

    /** Wheel scan start/stop. Stop clears the in-app candidate list. */
    suspend fun setWheelScan(start: Boolean) {
        // The list is cleared before the write, so it empties even when the write is dropped for
        // lack of a link or characteristic.
        if (!start) _wheelCandidates.value = emptyList()
        writeRaw(BleUuids.RIG_WHEEL_SCAN, WheelSelectionFrame.encodeScan(start))
    }

    /** Wheel SELECT: explicit operator choice, then re-reads the bound wheel. */
    suspend fun selectWheel(candidate: WheelCandidate) {
        // When encodeSelect yields null, nothing is written.
        val frame = WheelSelectionFrame.encodeSelect(candidate.addr, candidate.addressType) ?: return
        selectAndReread(frame)
    }

    /** Wheel SELECT with the forget frame, then re-reads the bound wheel.
        Returns true when no wheel remains bound; false without a link. */
    suspend fun forgetWheel(): Boolean =
        selectAndReread(WheelSelectionFrame.encodeForget()) && _boundWheel.value == null

    /** Writes [frame] to SELECT and re-reads the bound wheel, each a paced step in turn; false without a link.
        Without the characteristic the frame is dropped silently. */
    private suspend fun selectAndReread(frame: ByteArray): Boolean {
        val gatt = client ?: return false
        gatt.characteristic(BleUuids.RIG_SERVICE, BleUuids.RIG_WHEEL_SELECT)?.let { c -> pacer.pace { gatt.write(c, frame) } }
        // The empty step keeps the pacer's gap between the write and the read.
        pacer.pace { }
        resolveBoundWheel(gatt)
        return true
    }

    /** Bound wheel: presence gate; a failed read or decode leaves null. */
    private suspend fun resolveBoundWheel(gatt: GattClient) {
        val c = gatt.characteristic(BleUuids.RIG_SERVICE, BleUuids.RIG_WHEEL_BOUND) ?: return
        val bytes = gatt.read(c)
        // A failed read or decode overwrites any earlier bound wheel with null.
        _boundWheel.value = bytes?.let(WheelSelectionFrame::decodeBound)
    }

    /** Rig-display backlight: presence-gate the char and seed the value from a
        read. Without the char everything stays inert. */
    private suspend fun resolveDisplayBrightness(gatt: GattClient) {
        val c = gatt.characteristic(BleUuids.RIG_SERVICE, BleUuids.RIG_DISPBRIGHT) ?: return
        // This is set as soon as the char exists, even if the seeding read below fails.
        displayBrightnessSupported = true
        // A failed read or parse leaves the previous value in place, which is null right after
        // disconnect().
        gatt.read(c)?.let(DisplayBrightnessScale::parseWireValue)?.let {
            _displayBrightness.value = it.toInt()
        }
        // Subscribe when the char can notify. A failed subscribe just leaves the seeded read.
        if (c.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) {
            gatt.enableNotifications(c)
        }
    }

    /** Set the rig-display backlight. No-op when the device doesn't expose the char. */
    fun setDisplayBrightness(raw: Int) {
        // The flag is set only by resolveDisplayBrightness and cleared by disconnect(), so writes
        // are dropped until a link finds the char.
        if (!displayBrightnessSupported) return
        writeRaw(BleUuids.RIG_DISPBRIGHT, DisplayBrightnessScale.encode(raw))
    }

    /**
     * IMPERATIVE Basislicht-Write (fire-and-forget). Mit gemeldeten Capabilities
     * wird V4 mit lightFlags kodiert, sonst das Basisformat.
     */
    fun sendEffectConfig(config: EffectConfig, lightFlags: Int) {
        val light = _lighting.value
        if (!light.configSupported) return
        val payload = if (light.capabilitiesSupported) config.encodeV4(lightFlags) else config.encode()
        writeRaw(BleUuids.RIG_EFFECT_CONFIG, payload)
    }

    /** Roher Effect-Transaction-Write, nur wenn die TXN-Char vorhanden ist. */
    fun writeEffectTxn(payload: ByteArray) {
        if (!_lighting.value.effectTxnSupported) return
        writeRaw(BleUuids.RIG_EFFECT_TXN, payload)
    }

    /**
     * PackClass schreiben und zurücklesen, beides über den Pacer. Liefert den
     * Read-Back (cell_count, source), null ohne Link, ohne Char oder bei
     * fehlgeschlagenem bzw. zu kurzem Read.
     */
    suspend fun writePackClass(cellCount: Int, source: Int): Pair<Int, Int>? {
        val gatt = client ?: return null
        val char = gatt.characteristic(BleUuids.RIG_SERVICE, BleUuids.RIG_PACKCLASS) ?: return null
        // toByte keeps only the low 8 bits, so cellCount 300 is sent as 44.
        pacer.pace { gatt.write(char, byteArrayOf(cellCount.toByte(), source.toByte())) }
        var read: ByteArray? = null
        // The read runs as its own paced step after the write. Its result escapes through the
        // local var.
        pacer.pace { read = gatt.read(char) }
        val w = read ?: return null
        if (w.size < 2) return null
        // Both bytes are read back as 0..255. Any bytes beyond the first two are ignored.
        return (w[0].toInt() and 0xFF) to (w[1].toInt() and 0xFF)
    }

    /** Wheel control write; missing link or char is reported via diag. */
    fun sendWheelControl(function: WheelControlFunction, on: Boolean) =
        writeControl(function, function.controlValue(on))

    /** Turn-Control mit dem Wert aus WheelControlFunction.turnValue. */
    fun sendWheelTurn(turn: TurnState) =
        writeControl(WheelControlFunction.TURN, WheelControlFunction.turnValue(turn))

    /** Horn trigger. */
    fun sendHorn() = writeControl(WheelControlFunction.HORN, 0)

    /** Sichtbare Diagnose per Toast auf dem Main-Thread. */
    private fun diag(msg: String) = mainHandler.post { Toast.makeText(context, msg, Toast.LENGTH_SHORT).show() }

    /**
     * Unlike writeRaw, a missing link or char here is surfaced as a toast.
     */
    private fun writeControl(function: WheelControlFunction, value: Int) {
        val gatt = client
        if (gatt == null) { diag("ctl $function: no link"); return }
        val char = gatt.characteristic(BleUuids.RIG_SERVICE, BleUuids.RIG_WHEEL_CONTROL)
        if (char == null) { diag("ctl $function: -0006 char NOT FOUND (GATT cache?)"); return }
        // The client and char are captured now. The write itself happens later, on scope, behind
        // the pacer.
        scope.launch {
            pacer.pace { writeControl(function, value, gatt, char) }
        }
    }

    private suspend fun writeControl(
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

    /**
     * This drops the write silently when there is no link or the char is absent.
     */
    private fun writeRaw(uuid: java.util.UUID, payload: ByteArray) {
        val gatt = client ?: return
        val char = gatt.characteristic(BleUuids.RIG_SERVICE, uuid) ?: return
        scope.launch { pacer.pace { gatt.write(char, payload) } }
    }

    fun disconnect() {
        // Notify collection is cancelled before the client closes.
        notifyJob?.cancel()
        notifyJob = null
        // The client is closed before its lastDisconnectReason is read. Without a client, the
        // previous reason is kept.
        client?.close()
        val reason = client?.lastDisconnectReason ?: lastDisconnectReason
        lastDisconnectReason = reason
        client = null
        merger.reset()
        _telemetry.value = null
        _lighting.value = LightingLink.NONE
        _identity.value = null
        _displayBrightness.value = null
        displayBrightnessSupported = false
        bmsRelaySubscribed = false
        // This also wipes lastConnectError, which connect() sets again after its final failed
        // attempt.
        _diagnostics.value = RigDiagnostics()
        // _wheelCandidates/_boundWheel are kept across disconnects.
    }

    private suspend fun runMtuHandshake(gatt: GattClient): Boolean {
        // High connection priority before the MTU exchange.
        gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
        // The MTU result is not checked, only recorded below.
        gatt.requestMtu()
        _diagnostics.value = _diagnostics.value.copy(negotiatedMtu = gatt.negotiatedMtu)
        return true // the negotiated MTU is only recorded, it never fails the connect
    }

    companion object {
        private const val CONNECT_ATTEMPTS = 3
        private const val RETRY_DELAY_MS = 400L
        /** Number of leading telemetry bytes shown in diagnostics. */
        private const val RAW_PREFIX_BYTES = 6
        /** Minimum spacing between paced writes. */
        private const val CONTROL_SPACING_MS = 150L
    }

    /** True if the BMS relay notify subscription succeeded. */
    var bmsRelaySubscribed = false
        private set

    /** Callback for raw BMS relay bytes. */
    var onBmsRelayNotify: ((ByteArray) -> Unit)? = null
}
