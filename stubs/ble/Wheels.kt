// Stand-ins for wheels of the brands the app's decoders read (InMotion V2, Begode, KingSong, Veteran):
// each advertises a wheel name on its serial BLE module, sends its brand's live frames built from the
// given values, split as a serial module splits them, and records the app's writes (answering the
// requests the brand answers).
package app.zaldavio.stubs

import app.zaldavio.transport.BleUuids
import java.util.UUID
import kotlin.math.roundToInt

/** Puts [v] in [f] at [at] as two bytes, low byte first. */
internal fun le16(f: IntArray, at: Int, v: Int) { f[at] = v and 0xFF; f[at + 1] = (v shr 8) and 0xFF }

/** A wheel on a serial BLE module. Values are live: change them and the next frames carry them. */
abstract class FakeWheel(
    name: String,
    address: String,
    service: UUID,
    /** The characteristic the wheel notifies on. */
    val streamChar: UUID,
    periodMs: Long,
) : FakePeripheral(address, name, listOf(service), periodMs = periodMs) {
    var speedKmh = 0.0
    var voltage = 84.0
    var temperature = 30.0
    var current = 0.0
    var pwm = 0.0
    var headlightOn = false
    /** Sensor noise: the current wobbles by one wire unit from frame to frame, as a real wheel's does. */
    var noise = true
    private var frames = 0

    /** The current as the next frame carries it, [unit] being one step of the brand's wire value. */
    protected fun amps(unit: Double) = if (noise && frames % 2 == 1) current + unit else current

    /** The wheel's current live frame(s). */
    abstract fun liveFrame(): ByteArray

    override fun tick() { frames++; stream(streamChar, liveFrame()) }

    protected fun r(x: Double) = x.roundToInt()
    protected fun be16(f: IntArray, at: Int, v: Int) { f[at] = (v shr 8) and 0xFF; f[at + 1] = v and 0xFF }
    protected fun IntArray.bytes() = ByteArray(size) { this[it].toByte() }

    companion object {
        /** An HM-10 serial module: one characteristic that notifies and takes writes. */
        fun FakePeripheral.hm10() = service(
            BleUuids.HM10_SERVICE,
            BleUuids.HM10_CHAR to (FakePeripheral.READ or FakePeripheral.NOTIFY or FakePeripheral.WRITE or FakePeripheral.WRITE_NR),
        )
    }
}

/** Begode: 24-byte "packet A" frames (55 AA … 5A 5A 5A 5A) streamed unasked on an HM-10 module. */
class BegodeWheel(name: String = "GotWay_Master", address: String = "88:25:83:00:00:01") :
    FakeWheel(name, address, BleUuids.HM10_SERVICE, BleUuids.HM10_CHAR, 100) {
    init { hm10() }

    override fun liveFrame(): ByteArray {
        val f = IntArray(24)
        f[0] = 0x55; f[1] = 0xAA
        be16(f, 2, r(voltage * 100))
        be16(f, 4, r(speedKmh * 100 / 3.6))
        be16(f, 10, r(amps(0.01) * 100))
        be16(f, 12, r((temperature - 36.53) * 340))
        be16(f, 14, r(pwm * 10))
        f[18] = 0x00
        for (i in 20..23) f[i] = 0x5A
        return f.bytes()
    }

    override fun onWrite(uuid: UUID, value: ByteArray) {
        if (value.size == 1 && value[0] == 0x51.toByte()) headlightOn = true
        if (value.size == 1 && value[0] == 0x45.toByte()) headlightOn = false
    }
}

/** KingSong: 20-byte AA 55 frames, live values under tag A9, streamed on an HM-10 module; answers the
 *  name request (tag 9B) with its model name (tag BB). */
class KingSongWheel(name: String = "KS-S22", address: String = "88:25:83:00:00:02", val model: String = name) :
    FakeWheel(name, address, BleUuids.HM10_SERVICE, BleUuids.HM10_CHAR, 100) {
    init { hm10() }

    private fun frame(tag: Int, fill: (IntArray) -> Unit): ByteArray {
        val f = IntArray(20)
        f[0] = 0xAA; f[1] = 0x55
        fill(f)
        f[16] = tag; f[17] = 0x14; f[18] = 0x5A; f[19] = 0x5A
        return f.bytes()
    }

    override fun liveFrame() = frame(0xA9) { f ->
        le16(f, 2, r(voltage * 100))
        le16(f, 4, r(speedKmh * 100))
        le16(f, 10, r(amps(0.01) * 100))
        le16(f, 12, r(temperature * 100))
    }

    override fun onWrite(uuid: UUID, value: ByteArray) {
        if (value.size != 20 || value[0] != 0xAA.toByte() || value[1] != 0x55.toByte()) return
        when (value[16].toInt() and 0xFF) {
            0x9B -> stream(streamChar, frame(0xBB) { f -> model.take(13).forEachIndexed { i, c -> f[2 + i] = c.code } })
            0x73 -> headlightOn = value[2].toInt() == 0x13
        }
    }
}

/** Veteran: DC 5A 5C frames with a payload length byte, streamed on an HM-10 module. */
class VeteranWheel(
    name: String = "Patton",
    address: String = "88:25:83:00:00:03",
    /** Model version (×1000 on the wire): 4 is a Patton. */
    var modelVersion: Int = 4,
) : FakeWheel(name, address, BleUuids.HM10_SERVICE, BleUuids.HM10_CHAR, 100) {
    init { hm10() }

    override fun liveFrame(): ByteArray {
        val f = IntArray(36)
        f[0] = 0xDC; f[1] = 0x5A; f[2] = 0x5C; f[3] = 32
        be16(f, 4, r(voltage * 100))
        be16(f, 6, r(speedKmh * 10))
        be16(f, 16, r(amps(0.1) * 10))
        be16(f, 18, r(temperature * 100))
        be16(f, 28, modelVersion * 1000 + 23)
        be16(f, 34, r(pwm * 100))
        return f.bytes()
    }

    override fun onWrite(uuid: UUID, value: ByteArray) {
        when (String(value, Charsets.US_ASCII)) {
            "SetLightON" -> headlightOn = true
            "SetLightOFF" -> headlightOn = false
        }
    }
}

/** InMotion V2: AA AA framed, byte-stuffed, XOR-checked messages on Nordic UART; answers each
 *  telemetry request (command 04) with a telemetry message built from the given values, and each
 *  battery-pack request (command 02) with that pack's answer, in MTU-sized notifications. */
class InMotionV2Wheel(name: String = "V12-1234", address: String = "88:25:83:00:00:04") :
    FakeWheel(name, address, BleUuids.NUS_SERVICE, BleUuids.NUS_NOTIFY, 0) {
    var battery = 80
    var charging = false

    init {
        service(
            BleUuids.NUS_SERVICE,
            BleUuids.NUS_WRITE to (FakePeripheral.WRITE or FakePeripheral.WRITE_NR),
            BleUuids.NUS_NOTIFY to FakePeripheral.NOTIFY,
        )
    }

    override fun liveFrame(): ByteArray {
        val d = IntArray(80)
        le16(d, 0, r(voltage * 100))
        le16(d, 2, r(amps(0.01) * 100))
        le16(d, 8, r(speedKmh * 100))
        le16(d, 34, battery * 100)
        le16(d, 36, battery * 100)
        d[58] = (r(temperature) + 176) and 0xFF
        d[74] = (if (speedKmh != 0.0) 0x40 else 0) or (if (charging) 0x80 else 0)
        d[76] = if (headlightOn) 0x02 else 0
        return message(0x14, 0x04, d)
    }

    /** flags, length, command, data, XOR checksum; AA and A5 stuffed; AA AA in front. */
    private fun message(flags: Int, command: Int, data: IntArray): ByteArray {
        val content = listOf(flags, data.size + 1, command) + data.toList()
        val all = content + content.fold(0) { x, b -> x xor b }
        val out = mutableListOf(0xAA, 0xAA)
        for (b in all) when (b) {
            0xAA -> out += listOf(0xA5, 0x55)
            0xA5 -> out += listOf(0xA5, 0x5A)
            else -> out += b
        }
        return ByteArray(out.size) { out[it].toByte() }
    }

    override fun onWrite(uuid: UUID, value: ByteArray) {
        val u = value.map { it.toInt() and 0xFF }
        if (u.size < 5 || u[0] != 0xAA || u[1] != 0xAA) return
        val c = ArrayList<Int>()
        var i = 2
        while (i < u.size) {
            if (u[i] == 0xA5 && i + 1 < u.size) { c += if (u[i + 1] == 0x55) 0xAA else 0xA5; i += 2 } else { c += u[i]; i++ }
        }
        if (c.dropLast(1).fold(0) { x, b -> x xor b } != c.last()) return
        val command = c[2]
        val data = c.subList(3, c.size - 1)
        when {
            command == 0x04 -> tick()
            command == 0x60 && data.size >= 2 && data[0] == 0x50 -> headlightOn = data[1] == 1
            command == 0x02 && data.size >= 2 && data[0] in 36..39 -> bmsAnswer(data[0], data[1])?.let { stream(streamChar, it) }
        }
    }

    /** A battery pack's answer (command 36 + pack index): its status (sub-command 1) or its cell voltages (2),
     *  the sub-command echoed with bit 7 set. An 84 V pack of 20 cells; charge from [battery] of 5000 mAh. */
    private fun bmsAnswer(pack: Int, sub: Int): ByteArray? {
        val cellMv = r(voltage * 1000 / 20)
        val d = when (sub) {
            0x01 -> IntArray(38).also { d ->
                le16(d, 8, r(voltage * 100)); le16(d, 10, r(current * 100)); le16(d, 14, 5000); le16(d, 16, battery * 50)
                le16(d, 20, cellMv); le16(d, 22, cellMv)
                for (i in 26 until 38) d[i] = r(temperature) + 176
            }
            0x02 -> IntArray(42).also { d -> for (i in 0 until 20) le16(d, 2 + 2 * i, cellMv) }
            else -> return null
        }
        d[1] = sub or 0x80
        return message(0x16, pack, d)
    }
}
