package app.zaldavio.transport

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

import app.zaldavio.core.ControlWritePacer
import app.zaldavio.core.DirectWheelPipeline
import app.zaldavio.core.InMotionBmsProtocol
import app.zaldavio.core.InMotionCommandEncoder
import app.zaldavio.core.RigTelemetry
import app.zaldavio.core.WheelBrand
import app.zaldavio.core.WheelChargeProfile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Owns one direct-to-wheel BLE link: GATT connect → transport resolve →
 * [DirectWheelPipeline] ingest + init/BMS-poll/keep-alive writes + paced controls.
 *
 * Coroutines run in the caller's [CoroutineScope].
 */
class WheelDirectSession(
    private val context: Context,
    private val scope: CoroutineScope,
) {
    val scanner = BleScanner(context)
    private var client: GattClient? = null
    private var writeChar: BluetoothGattCharacteristic? = null
    private var pipeline: DirectWheelPipeline? = null
    private var notifyJob: Job? = null
    private var pollJob: Job? = null
    private var initJob: Job? = null
    private var wheelName: String? = null

    // Optional raw-frame tap, invoked with each notification's bytes on the notify coroutine.
    var onRawFrame: ((ByteArray) -> Unit)? = null

    private val _telemetry = MutableStateFlow<RigTelemetry?>(null)
    val telemetry: StateFlow<RigTelemetry?> = _telemetry.asStateFlow()

    /** Paces all control writes at [CONTROL_SPACING_MS]. */
    private val pacer = ControlWritePacer(CONTROL_SPACING_MS)

    /** Charge profiles handed to each new [DirectWheelPipeline]. */
    var knownChargeProfiles: List<WheelChargeProfile> = emptyList()

    /**
     * Reports UNKNOWN whenever no pipeline exists, including before connect and after disconnect.
     */
    val resolvedBrand: WheelBrand get() = pipeline?.resolvedBrand ?: WheelBrand.UNKNOWN

    /** FIFO of BMS request packets; the poll loop writes one in place of every fourth keep-alive poll. */
    private val bmsRequests = ArrayList<ByteArray>()

    /**
     * Queue one cycle of BMS reads for [packs] packs (idempotent — never stacks while a cycle
     * is still queued).
     */
    fun pollBmsOnce(packs: Int = 4) {
        if (bmsRequests.isNotEmpty()) return
        bmsRequests.addAll(InMotionBmsProtocol.pollCycle(packs))
    }

    /** On-screen diagnostic: a short Toast posted to the main thread. */
    private val mainHandler = Handler(Looper.getMainLooper())
    private fun diag(msg: String) = mainHandler.post { Toast.makeText(context, msg, Toast.LENGTH_SHORT).show() }

    /** Current GATT connection state. */
    val state: StateFlow<GattState>? get() = client?.state

    /**
     * Connect to the wheel at [address] and bring the session live. Returns true once the
     * telemetry notify stream is up and the init/poll sequence is running.
     */
    @SuppressLint("MissingPermission")
    suspend fun connect(address: String, name: String? = null): Boolean {
        // This tears down any previous link, its jobs and its telemetry before a new client is
        // made.
        disconnect()
        // This must be set before resolveTransport, because newPipeline reads it.
        wheelName = name
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        val device = adapter.getRemoteDevice(address)
        val gatt = GattClient(context, device)
        client = gatt
        // This keeps the new link from inheriting write spacing from the old one.
        pacer.reset()

        if (!gatt.connect()) { disconnect(); return false }
        if (!gatt.discoverServices()) { disconnect(); return false }

        val notifyChar = resolveTransport(gatt)
        if (notifyChar == null) { disconnect(); return false }
        // resolveTransport sets pipeline whenever it returns non-null, so this branch only guards
        // the nullable type.
        val p = pipeline ?: run { disconnect(); return false }

        // Start collecting telemetry notifications before enabling them and before writing init.
        notifyJob = scope.launch {
            gatt.notifications.collect { note ->
                p.ingestRig(note.value)?.let { _telemetry.value = it }
                // The tap receives every frame, including those that produced no telemetry.
                onRawFrame?.invoke(note.value)
            }
        }
        if (!gatt.enableNotifications(notifyChar)) { disconnect(); return false }

        runInitSequence(p)
        startPollIfNeeded(p)
        // The init writes run in their own coroutine, so the link is marked ready without waiting
        // for them to finish.
        gatt.markReady()
        return true
    }

    /**
     * Wire up the telemetry notify + the one control writeChar for this wheel, based on what
     * GATT actually advertises. Returns the notify characteristic to enable, or null if no
     * usable stream exists.
     *
     *  - **NUS service**: the pipeline is forced to InMotion-V2.
     *  - **HM-10 UART**: notify on whichever HM-10 char supports notify (else the HM-10 char),
     *    write on whichever supports write (else the notify char); the pipeline resolves the brand.
     */
    private fun resolveTransport(gatt: GattClient): BluetoothGattCharacteristic? {
        // NUS first — InMotion's stream.
        gatt.characteristic(BleUuids.NUS_SERVICE, BleUuids.NUS_NOTIFY)?.let {
            // This may be null if the NUS write characteristic is absent; every write then becomes
            // a no-op.
            writeChar = gatt.characteristic(BleUuids.NUS_SERVICE, BleUuids.NUS_WRITE)
            pipeline = newPipeline(WheelBrand.IN_MOTION_V2)
            return it
        }

        // HM-10 UART.
        val hm10Notify = gatt.characteristic(BleUuids.HM10_SERVICE, BleUuids.HM10_CHAR)
        val hm10Write = gatt.characteristic(BleUuids.HM10_SERVICE, BleUuids.HM10_WRITE_ALT)
        // A characteristic with notify or indicate is preferred, but hm10Notify is still returned
        // without either, so the stream is attempted anyway.
        val notify = listOfNotNull(hm10Notify, hm10Write).firstOrNull { it.hasNotify } ?: hm10Notify
        if (notify != null) {
            // With no writable characteristic, writes go to the notify characteristic.
            writeChar = listOfNotNull(hm10Notify, hm10Write).firstOrNull { it.hasWrite } ?: notify
            pipeline = newPipeline(null)
            return notify
        }
        return null
    }

    private fun newPipeline(forcedBrand: WheelBrand?) =
        DirectWheelPipeline(forcedBrand, wheelName, knownChargeProfiles)

    /**
     * Play the init-write sequence (packet + settle delay), paced. Fired ONCE, sequentially.
     */
    private fun runInitSequence(p: DirectWheelPipeline) {
        val seq = p.initSequence()
        if (seq.isEmpty()) return
        initJob = scope.launch {
            for (step in seq) {
                if (!isActive) break
                // writeChar and client are re-read on each step, so after disconnect() the
                // remaining steps write nothing. This job is kept in a field, so disconnect()
                // cancels it.
                pacer.pace { writeChar?.let { ch -> client?.write(ch, step.packet, true) } }
                if (step.delayMs > 0) delay(step.delayMs)
            }
        }
    }

    /**
     * Keep-alive poll into the SAME [writeChar], on the decoder's poll interval (at least 50 ms).
     * While BMS requests are queued, every fourth tick writes the next one instead of the poll.
     */
    private fun startPollIfNeeded(p: DirectWheelPipeline) {
        val decoder = p.decoder ?: return
        val poll = decoder.pollPacket() ?: return
        // pollInterval is in seconds. For example, 0.25 gives 250 ms, and 0.02 gives 20 ms, which
        // is raised to the 50 ms floor.
        val intervalMs = (decoder.pollInterval * 1000).toLong().coerceAtLeast(50)
        pollJob = scope.launch {
            var n = 0
            while (isActive) {
                delay(intervalMs)
                n++
                if (bmsRequests.isNotEmpty() && n % 4 == 3) {
                    // Poll and BMS writes bypass the pacer; their spacing comes only from
                    // intervalMs.
                    writeChar?.let { ch -> client?.write(ch, bmsRequests.removeAt(0), true) }
                } else {
                    writeChar?.let { ch -> client?.write(ch, poll, true) }
                }
            }
        }
    }

    // ---- Control surface ---------------

    /**
     * Head light on the DIRECT path. InMotion V2 is a two-step: the controller's auto-light
     * is switched off first, then the light is commanded. Other families use their decoder's
     * single headlight command.
     */
    fun sendHeadlight(on: Boolean) {
        val p = pipeline
        if (p == null) { diag("headlight: no pipeline"); return }
        if (p.resolvedBrand == WheelBrand.IN_MOTION_V2) {
            pacedWrite(InMotionCommandEncoder.autoLight(false))
            pacedWrite(InMotionCommandEncoder.headlight(on))
        } else {
            p.decoder?.headlightCommand(on)?.let(::pacedWrite)
                ?: diag("headlight: no command for brand=${p.resolvedBrand}")
        }
    }

    /**
     * DRL ("eye light") on the DIRECT link — InMotion V2 only. Any other (or unresolved) brand
     * is refused with a diagnostic.
     */
    fun sendDrl(on: Boolean) {
        val brand = pipeline?.resolvedBrand
        if (brand != WheelBrand.IN_MOTION_V2) {
            // A null brand means there is no pipeline, which is shown as UNRESOLVED.
            diag("DRL refused: brand=${brand ?: "UNRESOLVED"} — DRL is InMotion-V2 only on the direct link")
            return
        }
        pacedWrite(InMotionCommandEncoder.drl(on))
        diag("DRL ${if (on) "ON" else "OFF"} sent (direct, 0x2D)")
    }

    /** Horn/beep on the DIRECT path — via the resolved decoder's beep command. */
    fun sendHorn() {
        // This does nothing when there is no pipeline, no decoder, or no beep command.
        pipeline?.decoder?.beepCommand()?.let(::pacedWrite)
    }

    /** Paced control write on the main write char. */
    private fun pacedWrite(bytes: ByteArray) {
        val c = client ?: return
        // Control writes made while disconnected are dropped without a diagnostic.
        val ch = writeChar ?: return
        scope.launch { pacer.pace { c.write(ch, bytes, true) } }
    }

    fun disconnect() {
        notifyJob?.cancel(); notifyJob = null
        pollJob?.cancel(); pollJob = null
        initJob?.cancel(); initJob = null
        // A queued BMS cycle would otherwise leak into the next session's poll loop.
        bmsRequests.clear()
        pipeline?.reset(); pipeline = null
        writeChar = null
        client?.close(); client = null
        // Null tells collectors that no link is live.
        _telemetry.value = null
    }

    // PROPERTY_NOTIFY | PROPERTY_INDICATE
    private val BluetoothGattCharacteristic.hasNotify: Boolean
        get() = (properties and 0x30) != 0

    // PROPERTY_WRITE_NO_RESPONSE | PROPERTY_WRITE
    private val BluetoothGattCharacteristic.hasWrite: Boolean
        get() = (properties and 0x0C) != 0

    companion object {
        private const val CONTROL_SPACING_MS = 150L
    }
}
