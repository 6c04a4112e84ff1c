// Stand-in for BLE peripherals (hub, wheels, charger, strap, accessory) on Robolectric's Bluetooth
// shadows: advertises to the app's scans, offers its GATT services when the app connects, sends
// notifications and records and answers the app's writes. Subclasses add services and frames.
package app.zaldavio.stubs

import android.Manifest
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothGatt

open class FakePeripheral(
    val address: String,
    val name: String,
    /** Service UUIDs put in the advertisement. */
    val advertised: List<UUID>,
    val rssi: Int = -50,
    /** How often [tick] runs while the app is connected (0: never). */
    val periodMs: Long = 0,
) {
    private val services = LinkedHashMap<UUID, BluetoothGattService>()
    private val main = Handler(Looper.getMainLooper())
    /** Every write the app made, in order: characteristic UUID and bytes. */
    val writes: MutableList<Pair<UUID, ByteArray>> = mutableListOf()
    /** Characteristics whose notifications the app enabled (CCCD write). */
    val subscribed: MutableSet<UUID> = mutableSetOf()
    /** The app's open connection, null when none. */
    var gatt: BluetoothGatt? = null
        private set
    /** While true, [tick] sends nothing (the device falls silent but stays connected). */
    var silent = false

    val context: Context get() = RuntimeEnvironment.getApplication()
    val device get() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.getRemoteDevice(address)

    /** Adds a service with characteristics (uuid to GATT property bits); notifying ones get a CCCD. */
    fun service(uuid: UUID, vararg chars: Pair<UUID, Int>): BluetoothGattService {
        val s = BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        for ((cu, props) in chars) {
            val c = BluetoothGattCharacteristic(cu, props, BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE)
            if (props and (BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0)
                c.addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE or BluetoothGattDescriptor.PERMISSION_READ))
            // The shadow answers a read only when the characteristic holds a value; [onRead] supplies the real one.
            @Suppress("DEPRECATION") c.setValue(ByteArray(0))
            s.addCharacteristic(c)
        }
        services[uuid] = s
        return s
    }

    fun char(uuid: UUID): BluetoothGattCharacteristic =
        services.values.firstNotNullOfOrNull { it.getCharacteristic(uuid) } ?: error("$name has no characteristic $uuid")

    /** Bytes the app wrote to [uuid], oldest first. */
    fun writesTo(uuid: UUID): List<ByteArray> = writes.filter { it.first == uuid }.map { it.second }

    /** The same, each write as unsigned byte values. */
    fun unsignedWritesTo(uuid: UUID): List<List<Int>> = writesTo(uuid).map { w -> w.map { it.toInt() and 0xFF } }

    /** Hook: the app wrote [value] to [uuid]; answer with [notify] as the device does. */
    open fun onWrite(uuid: UUID, value: ByteArray) {}

    /** Hook: the value the app reads from [uuid] (null: the characteristic's last value). */
    open fun onRead(uuid: UUID): ByteArray? = null

    /** Hook: runs every [periodMs] while connected and not [silent]; streams frames. */
    open fun tick() {}

    /** Sends [value] as a notification of [uuid]; false when the app is not connected or not subscribed. */
    fun notify(uuid: UUID, value: ByteArray): Boolean {
        val g = gatt ?: return false
        if (uuid !in subscribed) return false
        shadowOf(g).gattCallback.onCharacteristicChanged(g, char(uuid), value)
        return true
    }

    /** ATT MTU of the current link (23 until the app negotiates more). */
    var mtu = 23
        private set

    /** Sends a byte stream as a serial module does: in notifications of at most MTU - 3 bytes. */
    fun stream(uuid: UUID, bytes: ByteArray): Boolean =
        bytes.asList().chunked(mtu - 3).all { notify(uuid, it.toByteArray()) }

    /** Grants the BLE permissions, switches the adapter on, makes the device connectable and advertises it. */
    open fun bringUp(): FakePeripheral {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
        )
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor(::accept)
        advertise()
        main.postDelayed(object : Runnable {
            override fun run() {
                if (gatt == null && advertising) advertise()
                main.postDelayed(this, ADVERTISE_MS)
            }
        }, ADVERTISE_MS)
        return this
    }

    /** While true and not connected, the device advertises every [ADVERTISE_MS] (as a powered-on device does). */
    var advertising = true

    /** One advertisement: kept for scans that start later and handed to the scans running now. */
    fun advertise() {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        val result = ScanResult(device, ScanRecord.parseFromBytes(advertisement()), rssi, SystemClock.elapsedRealtimeNanos())
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        scanner.addScanResult(result)
        for (p in scanner.activeScans.toList()) {
            val f = p.scanFilters()
            if (f.isNullOrEmpty() || f.any { it.matches(result) })
                p.scanCallback()?.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
        }
    }

    /** The advertising data: flags, complete local name, complete list of service UUIDs. */
    private fun advertisement(): ByteArray {
        val out = ArrayList<Byte>()
        fun ad(type: Int, body: ByteArray) { out.add((body.size + 1).toByte()); out.add(type.toByte()); out.addAll(body.toList()) }
        ad(0x01, byteArrayOf(0x06))
        ad(0x09, name.toByteArray())
        val (short, long) = advertised.partition { it.leastSignificantBits == BASE.leastSignificantBits && it.mostSignificantBits and 0xFFFF0000FFFFFFFFuL.toLong() == BASE.mostSignificantBits }
        if (short.isNotEmpty()) ad(0x03, short.flatMap { val v = (it.mostSignificantBits shr 32).toInt(); listOf(v.toByte(), (v shr 8).toByte()) }.toByteArray())
        if (long.isNotEmpty()) ad(0x07, long.flatMap { u ->
            ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putLong(u.leastSignificantBits).putLong(u.mostSignificantBits).array().toList()
        }.toByteArray())
        return out.toByteArray()
    }

    /** The app opened a GATT connection: offer the services, watch its callbacks, report connected. */
    private fun accept(g: BluetoothGatt) {
        val sg: ShadowBluetoothGatt = shadowOf(g)
        services.values.forEach { s ->
            sg.addDiscoverableService(s)
            s.characteristics.forEach(sg::allowCharacteristicNotification)
        }
        sg.setGattCallback(Tap(sg.gattCallback))
        gatt = g
        mtu = 23
        subscribed.clear()
        sg.notifyConnection(address)
        onConnected()
        if (periodMs > 0) main.postDelayed(object : Runnable {
            override fun run() {
                if (gatt !== g) return
                if (!silent) tick()
                main.postDelayed(this, periodMs)
            }
        }, periodMs)
    }

    /** Hook: the app has just connected. */
    open fun onConnected() {}

    /** The device drops the link (as if switched off). */
    fun dropLink() {
        val g = gatt ?: return
        shadowOf(g).notifyDisconnection(address)
        gatt = null
    }

    /** Sits between the shadow and the app's callback: records writes and subscriptions, answers reads. */
    private inner class Tap(private val app: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothGatt.STATE_DISCONNECTED && gatt === g) gatt = null
            app.onConnectionStateChange(g, status, newState)
        }
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            this@FakePeripheral.mtu = mtu
            app.onMtuChanged(g, mtu, status)
        }
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            val c = d.characteristic
            if (d.uuid == CCCD && c != null) {
                if (d.value?.any { it.toInt() != 0 } == true) subscribed.add(c.uuid) else subscribed.remove(c.uuid)
            }
            app.onDescriptorWrite(g, d, status)
        }
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
            val v = onRead(c.uuid) ?: value
            @Suppress("DEPRECATION") c.setValue(v)
            app.onCharacteristicRead(g, c, v, status)
        }
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            @Suppress("DEPRECATION") val v = c.value?.copyOf() ?: ByteArray(0)
            writes.add(c.uuid to v)
            app.onCharacteristicWrite(g, c, status)
            onWrite(c.uuid, v)
        }
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) =
            app.onCharacteristicChanged(g, c, value)
    }

    companion object {
        const val ADVERTISE_MS = 500L
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private val BASE: UUID = UUID.fromString("00000000-0000-1000-8000-00805f9b34fb")
        const val NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY
        const val READ = BluetoothGattCharacteristic.PROPERTY_READ
        const val WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE
        const val WRITE_NR = BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
    }
}
