package app.zaldavio.transport

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid
import app.zaldavio.core.WheelBrand
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.callbackFlow
import java.util.UUID

/**
 * Scans for the kinds of BLE device Zaldavio cares about. A device is reported when it advertises
 * one of the wanted service UUIDs or, when a name matcher is supplied, when its name matches.
 * With a name matcher the scan runs unfiltered and everything is matched locally; without one
 * the OS filters by service UUID.
 *
 *   - [scanHubs]       — the hub: rig service or a known hub name.
 *   - [scanAccessories]— an accessory: Accessory Setup service or an accessory name.
 *   - [scanWheels]     — a wheel: Nordic UART Service, HM-10 service or a recognised wheel brand name.
 *
 * Only BLE is scanned; there is no Bluetooth classic inquiry.
 */
class BleScanner(context: Context) {

    /**
     * Null when the system has no Bluetooth manager. Every scan then records BLUETOOTH_OFF and
     * ends at once.
     */
    private val adapter: BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    /**
     * Passing a name matcher makes this scan unfiltered, so every nearby advertisement reaches the
     * local check.
     */
    fun scanHubs(): Flow<DiscoveredDevice> =
        scan(serviceUuids = listOf(BleUuids.RIG_SERVICE), nameMatch = ::isHubName, emptyName = "Lumpio")

    fun scanAccessories(): Flow<DiscoveredDevice> =
        scan(listOf(BleUuids.ACCESSORY_SETUP_SERVICE), ::isAccessoryName, "Lumpia")

    fun scanWheels(): Flow<DiscoveredDevice> =
        scan(serviceUuids = listOf(BleUuids.NUS_SERVICE, BleUuids.HM10_SERVICE),
            nameMatch = { WheelBrand.guess(it) != WheelBrand.UNKNOWN })

    /**
     * Scans for heart rate straps advertising the standard Heart Rate Service ([BleUuids.HR_SERVICE]).
     * No [nameMatch]: matched purely by the advertised service.
     */
    fun scanHeartRateStraps(): Flow<DiscoveredDevice> =
        scan(serviceUuids = listOf(BleUuids.HR_SERVICE), emptyName = "Heart rate monitor")

    /**
     * Scans for a HWCDQ charger: the advertised [BleUuids.CHARGER_SERVICE] or a name starting
     * with "HWCDQ".
     */
    fun scanChargers(): Flow<DiscoveredDevice> =
        scan(
            serviceUuids = listOf(BleUuids.CHARGER_SERVICE),
            nameMatch = { it.uppercase().startsWith("HWCDQ") },
            emptyName = "HWCDQ charger",
        )

    /**
     * One value is shared by all scans on this instance. The latest start or failure overwrites
     * it, and a successful start resets it to null.
     */
    enum class ScanFault { PERMISSION_DENIED, START_FAILED, BLUETOOTH_OFF }
    private val _lastFault = MutableStateFlow<ScanFault?>(null)
    val lastFault: StateFlow<ScanFault?> = _lastFault.asStateFlow()

    fun scan(
        serviceUuids: List<UUID>,
        nameMatch: ((String) -> Boolean)? = null,
        emptyName: String = "Wheel",
    ): Flow<DiscoveredDevice> = callbackFlow {
        val scanner = adapter?.bluetoothLeScanner
        // The flow completes normally rather than failing, so collectors must read lastFault to
        // tell why it ended.
        if (scanner == null) { _lastFault.value = ScanFault.BLUETOOTH_OFF; close(); return@callbackFlow }
        // With a name matcher the scan is unfiltered, since names can't be matched by the OS filter;
        // otherwise the OS filters by the wanted service UUIDs.
        val filters = if (nameMatch != null) emptyList<ScanFilter>() else serviceUuids.map {
            ScanFilter.Builder().setServiceUuid(ParcelUuid(it)).build()
        }
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        val callback = object : ScanCallback() {
            // Closing without a cause again ends the flow normally. The reason shows only in
            // lastFault.
            override fun onScanFailed(errorCode: Int) { _lastFault.value = ScanFault.START_FAILED; close() }

            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // Match locally: an advertised service UUID, or — when a matcher is supplied — a
                // recognisable name.
                val record = result.scanRecord
                // A record without service UUIDs gives an empty list, which leaves only the name
                // check.
                val advertised = record?.serviceUuids?.map { it.uuid } ?: emptyList()
                // Name from the scan record first, then the device's own name.
                val name = record?.deviceName ?: result.device.name ?: ""
                val uuidMatch = advertised.any { it in serviceUuids }
                // A null matcher never accepts. An empty name is still passed to a supplied
                // matcher.
                val nameOk = nameMatch?.invoke(name) == true
                if (!uuidMatch && !nameOk) return
                // Every advertisement is sent, so one device arrives many times. trySend drops the
                // result when the channel buffer is full.
                trySend(DiscoveredDevice(result.device.address, name.ifEmpty { emptyName }, result.rssi, advertised))
            }
        }
        try {
            scanner.startScan(filters, settings, callback)
            // Cleared only once startScan returns. A start failure that comes later arrives
            // through onScanFailed.
            _lastFault.value = null
        } catch (_: SecurityException) {
            _lastFault.value = ScanFault.PERMISSION_DENIED; close(); return@callbackFlow
        }
        // Errors from stopScan are swallowed so that cancelling the collector can't throw.
        awaitClose { runCatching { scanner.stopScan(callback) } }
    }

    companion object {
        /** Lowercase substrings that mark an advertised device name as a hub. */
        private val HUB_NAME_NEEDLES = listOf(
            "lumpio", "sero", "pinakamataas", "titig", "mano", "mata", "kapitan", // hub
        )

        /** True if [name] (an advertised BLE device name) matches a known hub name. */
        fun isHubName(name: String): Boolean {
            // This is a case-insensitive substring test: "Titig-01" lowers to "titig-01", which
            // contains "titig".
            val n = name.lowercase()
            return HUB_NAME_NEEDLES.any { it in n }
        }

        /** True if [name] (an advertised BLE device name) matches a known accessory name. */
        fun isAccessoryName(name: String): Boolean {
            // Same rule as isHubName: "Padyak Pro" matches through "padyak".
            val n = name.lowercase()
            return ACCESSORY_NAME_NEEDLES.any { it in n }
        }

        /** Lowercase substrings that mark an advertised device name as an accessory. */
        private val ACCESSORY_NAME_NEEDLES = listOf(
            "pabilog", "pilik", "lumpia", "padyak", "tronpia",
        )
    }
}
