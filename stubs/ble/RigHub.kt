// Stand-in for the rig hub ("Lumpio"): streams the bound wheel's values as base (15-byte) and rich
// (10-byte) telemetry frames, and records and answers the app's control and configuration writes
// (wheel control, pack class, display brightness, wheel scan/select, lighting).
package app.zaldavio.stubs

import app.zaldavio.transport.BleUuids
import java.util.UUID

class RigHub(
    var speedKmh: Double = 0.0,
    var voltage: Double = 84.0,
    var battery: Int = 80,
    var temperature: Double = 30.0,
    var current: Double = 0.0,
    var pwm: Int = 0,
    var pitch: Double = 0.0,
    name: String = "Lumpio-01",
    address: String = "D4:1A:0B:00:00:01",
    /** The wheel the hub is bound to (name, address); null: none. */
    var bound: Pair<String, String>? = "KS-S22" to "C0:11:22:33:44:55",
    /** Wheels the hub finds when the app starts a wheel scan (name, address). */
    var nearby: List<Pair<String, String>> = listOfNotNull(bound),
) : FakePeripheral(address, name, listOf(BleUuids.RIG_SERVICE), periodMs = 200) {
    /** One decoded control write: counter, function code, value. */
    data class Control(val counter: Int, val function: Int, val value: Int)

    /** While true the hub refuses to forget its wheel (a forget leaves the binding in place). */
    var keepsWheel = false
    var headlightOn = false
    var drlOn = false
    /** Turn state as the frames carry it: 0 none, 1 left, 2 right, 3 hazard. */
    var turn = 0
    var horns = 0
    var charging = false
    /** The pack class written by the app: cell count and source. */
    var packClass = byteArrayOf(0, 0)
    /** Raw display backlight, 10..255. */
    var brightness = 128
    val deviceId = byteArrayOf(0x4C, 0x55, 0x4D, 0x00, 0x00, 0x01)

    init {
        val n = FakePeripheral.NOTIFY
        val r = FakePeripheral.READ
        val w = FakePeripheral.WRITE or FakePeripheral.WRITE_NR
        service(
            BleUuids.RIG_SERVICE,
            BleUuids.RIG_LIGHT to w, BleUuids.RIG_TILT to r, BleUuids.RIG_HORN to w,
            BleUuids.RIG_TELEMETRY to n, BleUuids.RIG_WHEEL_CONTROL to w, BleUuids.RIG_EFFECT_CONFIG to w,
            BleUuids.RIG_DEVICE_ID to r, BleUuids.RIG_WHEEL_SCAN to w, BleUuids.RIG_WHEEL_LIST to n,
            BleUuids.RIG_WHEEL_SELECT to w, BleUuids.RIG_WHEEL_BOUND to r, BleUuids.RIG_RICH_TELEMETRY to n,
            BleUuids.RIG_EFFECT_TXN to w, BleUuids.RIG_CAPS to r, BleUuids.RIG_DISPBRIGHT to (r or w or n),
            BleUuids.RIG_PACKCLASS to (r or w), BleUuids.RIG_BMS_RELAY to n,
        )
    }

    /** Sensor noise: the pitch wobbles by 0.1° from frame to frame, as a real wheel's does. */
    var noise = true
    private var frames = 0

    override fun tick() {
        frames++
        notify(BleUuids.RIG_TELEMETRY, baseFrame())
        notify(BleUuids.RIG_RICH_TELEMETRY, richFrame())
    }

    /** A5 5A, version, flags, motion, turn, intensity, pitch, speed, battery, voltage, XOR check. */
    fun baseFrame(): ByteArray {
        val flags = (if (bound != null) 0x01 else 0) or (if (headlightOn) 0x04 else 0) or 0x08 or
            (if (drlOn) 0x10 else 0) or 0x20 or (if (charging) 0x40 else 0)
        // Motion: 0 parked (standing still), 1 idle, 2 moving.
        val motion = if (speedKmh >= 0.5) 2 else if (speedKmh == 0.0) 0 else 1
        val f = IntArray(15)
        f[0] = 0xA5; f[1] = 0x5A; f[2] = 0x01; f[3] = flags; f[4] = motion; f[5] = turn
        f[6] = pwm * 255 / 100
        le16(f, 7, Math.round(pitch * 10).toInt() + if (noise) frames % 2 else 0)
        le16(f, 9, Math.round(speedKmh * 100).toInt())
        f[11] = battery
        le16(f, 12, Math.round(voltage * 100).toInt())
        f[14] = (2 until 14).fold(0) { x, i -> x xor f[i] }
        return ByteArray(15) { f[it].toByte() }
    }

    /** Version 1, flags (PWM valid), PWM, current, temperature, power, brand. */
    fun richFrame(): ByteArray {
        val f = IntArray(10)
        f[0] = 1; f[1] = 0x01; f[2] = pwm
        le16(f, 3, Math.round(current * 100).toInt())
        le16(f, 5, Math.round(temperature * 10).toInt())
        le16(f, 7, Math.round(voltage * current).toInt())
        f[9] = bound?.let { app.zaldavio.core.WheelBrand.guess(it.first).rawValue } ?: 0
        return ByteArray(10) { f[it].toByte() }
    }

    override fun onWrite(uuid: UUID, value: ByteArray) {
        val u = value.map { it.toInt() and 0xFF }
        when (uuid) {
            BleUuids.RIG_WHEEL_CONTROL -> if (u.size == 5 && u[0] == 2) {
                val c = Control(u[1] or (u[2] shl 8), u[3], u[4])
                when (c.function) {
                    0x01 -> headlightOn = c.value == 1
                    0x02 -> drlOn = c.value == 1
                    0x03 -> horns++
                    0x04 -> turn = c.value
                }
            }
            BleUuids.RIG_PACKCLASS -> if (value.size >= 2) packClass = value.copyOf(2)
            BleUuids.RIG_DISPBRIGHT -> if (u.size >= 2) {
                brightness = u[1]
                notify(uuid, byteArrayOf(1, brightness.toByte()))
            }
            BleUuids.RIG_WHEEL_SCAN -> if (u.size >= 2 && u[1] == 1) nearby.forEach { (n, a) ->
                notify(BleUuids.RIG_WHEEL_LIST, byteArrayOf(1) + mac(a) + byteArrayOf(0, (-60).toByte(), n.length.toByte()) + n.toByteArray())
            }
            BleUuids.RIG_WHEEL_SELECT -> if (value.size >= 8) {
                val a = value.copyOfRange(1, 7)
                bound = if (a.all { it == 0.toByte() }) bound.takeIf { keepsWheel }
                    else nearby.firstOrNull { mac(it.second).contentEquals(a) } ?: ("Wheel" to a.joinToString(":") { "%02X".format(it) })
            }
        }
    }

    override fun onRead(uuid: UUID): ByteArray? = when (uuid) {
        BleUuids.RIG_CAPS -> byteArrayOf(1, 0x06, 0, 1)
        BleUuids.RIG_DEVICE_ID -> deviceId + byteArrayOf(1, 0)
        BleUuids.RIG_WHEEL_BOUND -> bound?.let { (n, a) -> byteArrayOf(1) + mac(a) + byteArrayOf(0, n.length.toByte()) + n.toByteArray() }
            ?: ByteArray(9).also { it[0] = 1 }
        BleUuids.RIG_DISPBRIGHT -> byteArrayOf(1, brightness.toByte())
        BleUuids.RIG_PACKCLASS -> packClass
        else -> null
    }

    private fun mac(a: String) = a.split(':').map { it.toInt(16).toByte() }.toByteArray()
}
