/*
 * Turns one Android BLE device connection into suspend calls that return success flags or read
 * bytes. All platform callbacks run on a private handler thread and complete CompletableDeferreds
 * that the suspended callers wait on with timeouts. Discovery, CCCD writes, acknowledged writes
 * and reads run one at a time under opMutex, and each takes the single GattOpTracker slot, which
 * the matching callback completes. Notifications go out on a buffered SharedFlow, and connection
 * progress goes out on a StateFlow. Callers connect first, then negotiate the MTU, discover
 * services, enable notifications and call markReady; close stops the callback thread.
 */
package app.zaldavio.transport

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class GattClient(private val context: Context, private val device: BluetoothDevice) {
    private val _state = MutableStateFlow(GattState.DISCONNECTED)
    val state: StateFlow<GattState> = _state.asStateFlow()
    private val _notifications = MutableSharedFlow<CharNotification>(extraBufferCapacity = 64)
    val notifications: SharedFlow<CharNotification> = _notifications.asSharedFlow()

    /**
     * Every BluetoothGattCallback method runs on this one thread because its handler is passed to
     * connectGatt, so the callbacks never run concurrently with each other.
     */
    private val callbackThread = HandlerThread("gatt-cb").apply { start() }
    private val callbackHandler = Handler(callbackThread.looper)

    @Volatile private var gatt: BluetoothGatt? = null
    private val opMutex = Mutex()
    private val ops = GattOpTracker()
    /**
     * Set fresh by each connect() call and completed by onConnectionStateChange; a second complete
     * on an already completed deferred has no effect.
     */
    @Volatile private var connectResult: CompletableDeferred<Boolean>? = null
    @Volatile private var mtuResult: CompletableDeferred<Boolean>? = null
    @Volatile var negotiatedMtu: Int = DEFAULT_ATT_MTU
        private set
    @Volatile var lastConnectStatus: Int = 0
        private set
    /**
     * Set at most once until cleared by no shown code: by the disconnect callback when the link
     * drops remotely, or by close() when nothing was recorded yet.
     */
    @Volatile var lastDisconnectReason: app.zaldavio.core.RigDisconnectReason? = null
        private set
    /**
     * Set before close() disconnects, so the later STATE_DISCONNECTED callback keeps the
     * LocalRequest reason instead of replacing it with one derived from the status.
     */
    @Volatile private var localTeardown: Boolean = false

    suspend fun connect(): Boolean {
        _state.value = GattState.CONNECTING
        val result = CompletableDeferred<Boolean>()
        connectResult = result
        // autoConnect is true here, so the platform may keep waiting for the device; only the 12 s
        // timeout below bounds the wait.
        gatt = device.connectGatt(context, true, callback, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK, callbackHandler)
        // withTimeoutOrNull yields null on timeout, which maps to false. A connection that reports
        // STATE_CONNECTED with a non-success status also gives false.
        val ok = withTimeoutOrNull(CONNECT_TIMEOUT_MS) { result.await() } ?: false
        // Any failure tears everything down, including the callback thread, and records
        // LocalRequest(lastConnectStatus) if no reason was set.
        if (!ok) close()
        return ok
    }

    /** Best-effort: false when not connected or when the stack refuses. */
    fun requestConnectionPriority(
        priority: Int,
    ): Boolean = gatt?.requestConnectionPriority(priority) ?: false

    /** Negotiate a larger ATT MTU. Best-effort: false when not connected,
     *  refused or timed out. */
    suspend fun requestMtu(bytes: Int = PREFERRED_ATT_MTU): Boolean {
        // This runs outside opMutex, so it is not serialized with runOp operations.
        val g = gatt ?: return false
        val r = CompletableDeferred<Boolean>()
        mtuResult = r
        // When the stack refuses to queue the request, the slot is cleared at once so no callback
        // can complete a deferred nobody awaits.
        if (!g.requestMtu(bytes)) { mtuResult = null; return false }
        val ok = withTimeoutOrNull(MTU_TIMEOUT_MS) { r.await() } ?: false
        mtuResult = null
        return ok
    }
    suspend fun discoverServices(): Boolean =
        runOp(GattOpTracker.Kind.DISCOVER, null, DISCOVER_TIMEOUT_MS) { it.discoverServices() }

    fun characteristic(service: UUID, char: UUID): BluetoothGattCharacteristic? =
        gatt?.getService(service)?.getCharacteristic(char)

    /** Characteristic count of one discovered service, null when the
     *  service is absent. */
    fun characteristicCount(service: UUID): Int? =
        gatt?.getService(service)?.characteristics?.size

    /** Enable notifications and AWAIT the CCCD descriptor-write status. */
    suspend fun enableNotifications(c: BluetoothGattCharacteristic): Boolean =
        runOp(GattOpTracker.Kind.NOTIFY, c.uuid) { g ->
            if (!g.setCharacteristicNotification(c, true)) return@runOp false
            // Without the CCCD descriptor the peripheral cannot be told to notify, so the op fails
            // after local notification routing was already switched on.
            val cccd = c.getDescriptor(BleUuids.CCCD) ?: return@runOp false
            // On API 33+ the value is passed in the call and success means the write was queued.
            // Older versions store it on the descriptor and return a Boolean. In both cases runOp
            // then waits for onDescriptorWrite.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                g.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) ==
                    BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION")
                cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                @Suppress("DEPRECATION") g.writeDescriptor(cccd)
            }
        }

    /** Writes without response go out only when the characteristic supports
     *  WRITE NO RESPONSE (0x04); they are serialized behind the op mutex but
     *  do not arm the op slot. Every other write awaits the write callback. */
    suspend fun write(
        c: BluetoothGattCharacteristic,
        value: ByteArray,
        withoutResponse: Boolean = true,
    ): Boolean {
        // With withoutResponse = true but properties lacking the 0x04 bit, for example properties
        // 0x08, the check fails and the write falls through to the acknowledged path below.
        if (withoutResponse && (c.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
            return opMutex.withLock {
                val g = gatt ?: return@withLock false
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    g.writeCharacteristic(c, value, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) ==
                        BluetoothGatt.GATT_SUCCESS
                } else {
                    @Suppress("DEPRECATION")
                    run {
                        // The pre-33 API reads write type and value from the shared characteristic
                        // object, so both are set under the mutex right before the call.
                        c.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                        c.value = value
                        g.writeCharacteristic(c)
                    }
                }
            }
        }
        return runOp(GattOpTracker.Kind.WRITE, c.uuid) { g ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                g.writeCharacteristic(c, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) ==
                    BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION")
                run {
                    c.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    c.value = value
                    g.writeCharacteristic(c)
                }
            }
        }
    }

    /**
     * The token names the finished op; readValueFor looks up the bytes stored for it by
     * onCharacteristicRead. A failed, refused or timed-out read yields null.
     */
    suspend fun read(c: BluetoothGattCharacteristic): ByteArray? =
        runOpToken(GattOpTracker.Kind.READ, c.uuid) { g -> g.readCharacteristic(c) }
            ?.let { ops.readValueFor(it) }

    fun markReady() { _state.value = GattState.READY }

    fun close() {
        localTeardown = true
        if (lastDisconnectReason == null)
            lastDisconnectReason = app.zaldavio.core.RigDisconnectReason.LocalRequest(lastConnectStatus)
        // Drops any armed op so its waiting caller sees the deferred resolve rather than hang
        // until the timeout.
        ops.drop()
        // runCatching swallows exceptions from a handle the stack has already torn down.
        gatt?.runCatching { disconnect(); close() }
        gatt = null
        _state.value = GattState.DISCONNECTED
        callbackThread.quitSafely()
    }

    /** Serialized GATT op: one op owns the single `ops` slot at a time.
     *  [start] issues the platform call; returns the started op's owner
     *  token on success, null otherwise. */
    private suspend fun runOpToken(
        kind: GattOpTracker.Kind,
        uuid: UUID?,
        timeoutMs: Long = OP_TIMEOUT_MS,
        start: (BluetoothGatt) -> Boolean,
    ): Long? = opMutex.withLock {
        val g = gatt ?: return@withLock null
        val d = CompletableDeferred<Boolean>()
        // The slot is armed before start issues the platform call, because the callback thread may
        // deliver the result before start even returns.
        val token = ops.arm(kind, uuid, d)
        // A refused start never produces a callback, so the slot is freed immediately. The token
        // ensures only this op's arming is cleared.
        if (!start(g)) { ops.clearIfCurrent(token); return@withLock null }
        val ok = withTimeoutOrNull(timeoutMs) { d.await() } ?: false
        // Cleared on success, failure and timeout alike, so a late callback after a 5 s timeout
        // finds no matching armed op.
        ops.clearIfCurrent(token)
        if (ok) token else null
    }

    private suspend fun runOp(
        kind: GattOpTracker.Kind,
        uuid: UUID?,
        timeoutMs: Long = OP_TIMEOUT_MS,
        start: (BluetoothGatt) -> Boolean,
    ): Boolean = runOpToken(kind, uuid, timeoutMs, start) != null

    /**
     * Each override completes by kind and characteristic UUID. A callback whose kind or UUID does
     * not match the armed op is left for the tracker to ignore or handle.
     */
    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            lastConnectStatus = status
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    _state.value = GattState.CONNECTED
                    // Only a GATT_SUCCESS status resolves connect() as true.
                    connectResult?.complete(status == BluetoothGatt.GATT_SUCCESS)
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    if (!localTeardown)
                        lastDisconnectReason =
                            app.zaldavio.core.RigDisconnectReason.fromGattStatus(status)
                    _state.value = GattState.DISCONNECTED
                    // Also resolves a pending connect() as false when the link fails during
                    // connection.
                    connectResult?.complete(false)
                    // Fail any op that is still armed instead of letting
                    // it time out.
                    ops.drop()
                    // Nulling gatt makes every later op return false or null until connect() is
                    // called again.
                    g.close(); gatt = null
                }
            }
        }
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            // Recorded even when the status is not success.
            negotiatedMtu = mtu
            mtuResult?.complete(status == BluetoothGatt.GATT_SUCCESS)
        }
        // complete returns a value; .let { } discards it so the override returns Unit.
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = ops.complete(GattOpTracker.Kind.DISCOVER, null, status == BluetoothGatt.GATT_SUCCESS).let { }
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) =
            ops.complete(GattOpTracker.Kind.NOTIFY, d.characteristic?.uuid, status == BluetoothGatt.GATT_SUCCESS).let { }
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) =
            ops.complete(GattOpTracker.Kind.WRITE, c.uuid, status == BluetoothGatt.GATT_SUCCESS).let { }
        // Platform versions before API 33 call this deprecated overload, with the value read from
        // the characteristic; newer versions call the overload below with the value passed in.
        @Suppress("DEPRECATION") override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) =
            ops.complete(GattOpTracker.Kind.READ, c.uuid, status == BluetoothGatt.GATT_SUCCESS, c.value).let { }
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) =
            ops.complete(GattOpTracker.Kind.READ, c.uuid, status == BluetoothGatt.GATT_SUCCESS, value).let { }
        // tryEmit, never emit: this runs on the single GATT callback handler
        // thread and must not block; when the 64-slot buffer is full the
        // notification is dropped.
        @Suppress("DEPRECATION") override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) =
            _notifications.tryEmit(CharNotification(c.uuid, c.value ?: ByteArray(0))).let { }
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) =
            _notifications.tryEmit(CharNotification(c.uuid, value)).let { }
    }
    companion object {
        const val OP_TIMEOUT_MS = 5_000L
        /**
         * Service discovery can take far longer than a single read or write, so it gets 20 s
         * instead of 5 s.
         */
        const val DISCOVER_TIMEOUT_MS = 20_000L
        private const val CONNECT_TIMEOUT_MS = 12_000L
        private const val MTU_TIMEOUT_MS = 3_000L
        const val DEFAULT_ATT_MTU = 23            // ATT default
        /**
         * Requested by default in requestMtu; the peer may settle on a smaller value, which
         * onMtuChanged stores in negotiatedMtu.
         */
        const val PREFERRED_ATT_MTU = 247
    }
}
