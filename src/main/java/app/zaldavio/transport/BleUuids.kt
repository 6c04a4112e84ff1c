/*
 * Holds the UUID constants that the BLE code matches and addresses, each parsed once from its
 * string form when the object is first used. The rig and accessory blocks are custom 128-bit
 * UUIDs, NUS has its own 128-bit base, and the HM-10, heart rate, charger and descriptor values
 * sit on the standard Bluetooth base UUID.
 */
package app.zaldavio.transport

import java.util.UUID

/**
 * BLE service, characteristic and descriptor UUIDs used by Zaldavio: the rig's own 128-bit block,
 * the accessory setup block and the standard UUIDs of serial modules, heart rate straps and chargers.
 */
object BleUuids {
    /**
     * UUID.fromString throws on a malformed string, and since every constant is initialised with
     * the object, one bad literal would make the first access to any of them fail.
     */
    private fun uuid(s: String): UUID = UUID.fromString(s)

    // ── The rig ───────────────────────────────────────────────────────────────
    val RIG_SERVICE = uuid("a2af2400-0001-4c4c-9dc1-0000c0ffee00")
    /**
     * Rig characteristics differ from RIG_SERVICE only in the second group.
     */
    val RIG_LIGHT = uuid("a2af2400-0002-4c4c-9dc1-0000c0ffee00")
    val RIG_TILT = uuid("a2af2400-0003-4c4c-9dc1-0000c0ffee00")
    val RIG_HORN = uuid("a2af2400-0004-4c4c-9dc1-0000c0ffee00")
    val RIG_TELEMETRY = uuid("a2af2400-0005-4c4c-9dc1-0000c0ffee00")
    val RIG_WHEEL_CONTROL = uuid("a2af2400-0006-4c4c-9dc1-0000c0ffee00")
    val RIG_EFFECT_CONFIG = uuid("a2af2400-0007-4c4c-9dc1-0000c0ffee00")
    val RIG_DEVICE_ID = uuid("a2af2400-000a-4c4c-9dc1-0000c0ffee00")
    val RIG_WHEEL_SCAN = uuid("a2af2400-000b-4c4c-9dc1-0000c0ffee00")
    val RIG_WHEEL_LIST = uuid("a2af2400-000c-4c4c-9dc1-0000c0ffee00")
    val RIG_WHEEL_SELECT = uuid("a2af2400-000d-4c4c-9dc1-0000c0ffee00")
    val RIG_WHEEL_BOUND = uuid("a2af2400-000e-4c4c-9dc1-0000c0ffee00")
    val RIG_RICH_TELEMETRY = uuid("a2af2400-000f-4c4c-9dc1-0000c0ffee00")
    val RIG_EFFECT_TXN = uuid("a2af2400-0011-4c4c-9dc1-0000c0ffee00")
    val RIG_CAPS = uuid("a2af2400-0015-4c4c-9dc1-0000c0ffee00")
    val RIG_DISPBRIGHT = uuid("a2af2400-0016-4c4c-9dc1-0000c0ffee00")
    val RIG_PACKCLASS = uuid("a2af2400-0017-4c4c-9dc1-0000c0ffee00")
    val RIG_BMS_RELAY = uuid("a2af2400-0018-4c4c-9dc1-0000c0ffee00")

    // ── Accessory setup ───────────────────────────────────────────────────────
    val ACCESSORY_SETUP_SERVICE = uuid("a2af2401-0001-4c4c-9dc1-0000c0ffee00")
    /**
     * The accessory block uses the a2af2401 prefix but keeps the same tail as the rig block.
     */
    val ACCESSORY_CONFIG = uuid("a2af2401-0004-4c4c-9dc1-0000c0ffee00")
    val ACCESSORY_FW_VERSION = uuid("a2af2401-0005-4c4c-9dc1-0000c0ffee00")

    // ── Nordic UART and HM-10 serial ──────────────────────────────────────────
    val NUS_SERVICE = uuid("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
    /**
     * Write and notify differ from NUS_SERVICE only in the first group.
     */
    val NUS_WRITE = uuid("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
    val NUS_NOTIFY = uuid("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
    val HM10_SERVICE = uuid("0000ffe0-0000-1000-8000-00805f9b34fb")
    val HM10_CHAR = uuid("0000ffe1-0000-1000-8000-00805f9b34fb")
    val HM10_WRITE_ALT = uuid("0000ffe2-0000-1000-8000-00805f9b34fb")

    // ── Heart rate strap ──────────────────────────────────────────────────────
    val HR_SERVICE = uuid("0000180d-0000-1000-8000-00805f9b34fb")
    /**
     * 0x2A37 is the standard Heart Rate Measurement characteristic under HR_SERVICE (0x180D).
     */
    val HR_MEASUREMENT = uuid("00002a37-0000-1000-8000-00805f9b34fb")

    // ── HWCDQ charger ─────────────────────────────────────────────────────────
    val CHARGER_SERVICE = uuid("0000ffe1-0000-1000-8000-00805f9b34fb")
    /**
     * CHARGER_SERVICE equals HM10_CHAR and CHARGER_NOTIFY equals HM10_WRITE_ALT, so a UUID
     * comparison cannot tell these pairs apart.
     */
    val CHARGER_NOTIFY  = uuid("0000ffe2-0000-1000-8000-00805f9b34fb")
    val CHARGER_WRITE   = uuid("0000ffe3-0000-1000-8000-00805f9b34fb")

    /** Client Characteristic Configuration Descriptor — written to enable notify/indicate. */
    val CCCD = uuid("00002902-0000-1000-8000-00805f9b34fb")
}
