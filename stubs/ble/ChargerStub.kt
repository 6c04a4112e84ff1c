// Stand-in for the katas charger (HWCDQ module): answers the app's auth handshake, its set-voltage,
// set-current and output commands and its telemetry polls; the pack on its terminals charges toward
// the set voltage while the output is on.
package app.zaldavio.stubs

import java.security.MessageDigest
import java.util.UUID

class ChargerStub(
    /** Voltage of the pack on the terminals, read while the output is off (0: no pack plugged in). */
    packVolts: Float,
    /** Pack voltage gained per ampere-second of charge. */
    private val voltsPerAmpSecond: Float = 0.05f,
    /** The password whose MD5 the handshake must carry. */
    private val password: String = "",
    name: String = "HWCDQ-7A21",
    address: String = "C4:0B:1D:22:7A:21",
) : FakePeripheral(address, name, listOf(SERVICE), periodMs = TICK_MS) {
    /** Settable to plug another pack onto the terminals. */
    var packVolts = packVolts
    /** True once a handshake with the right password arrived on this link. */
    var authed = false
        private set
    var setVolts = 0f
        private set
    var setAmps = 0f
        private set
    var outputOn = false
        private set
    /** The name set by `AT+NAME`, null until renamed. */
    var renamedTo: String? = null
        private set
    /** Frames refused (bad length/checksum, unknown command, or sent before the handshake). */
    val refused: MutableList<ByteArray> = mutableListOf()

    /** The current the charger drives now: the set current, tapering to 0 as the pack reaches the set voltage. */
    val amps: Float
        get() = if (!outputOn || setVolts <= packVolts) 0f
        else minOf(setAmps, (setVolts - packVolts) / CV_OHMS)

    init {
        service(SERVICE, NOTIFY_CHAR to NOTIFY, WRITE_CHAR to WRITE)
    }

    override fun onConnected() {
        authed = false
    }

    override fun onWrite(uuid: UUID, value: ByteArray) {
        if (uuid != WRITE_CHAR) return
        if (value.size == 2 + 32 + 2 && value[0] == 0x23.toByte() && value[1] == 0x02.toByte()) {
            authed = value.copyOfRange(2, 34).contentEquals(md5Hex(password)) &&
                value[34] == 0.toByte() && value[35] == 'E'.code.toByte()
            return
        }
        val text = String(value, Charsets.UTF_8)
        if (text.startsWith("AT+NAME") && authed) { renamedTo = text.removePrefix("AT+NAME"); return }
        val (cmd, payload) = unframe(value)?.takeIf { authed } ?: run { refused += value; return }
        when {
            cmd == CMD_TELEMETRY && payload.isEmpty() -> notify(NOTIFY_CHAR, frame(cmd, f32(packVolts) + f32(amps)))
            cmd == CMD_CONFIG && payload.isEmpty() -> notify(NOTIFY_CHAR, frame(cmd, f32(setVolts) + f32(setAmps)))
            cmd == CMD_SET_VOLTS && payload.size == 4 -> { setVolts = f32(payload); ack(cmd, payload) }
            cmd == CMD_SET_AMPS && payload.size == 4 -> { setAmps = f32(payload); ack(cmd, payload) }
            cmd == CMD_OUTPUT && payload.size == 1 && payload[0].toInt() in 0..1 -> {
                outputOn = payload[0].toInt() == 1; ack(cmd, payload)
            }
            else -> refused += value
        }
    }

    /** Charging: the pack takes the driven current for one tick. */
    override fun tick() {
        packVolts = minOf(setVolts.coerceAtLeast(packVolts), packVolts + amps * voltsPerAmpSecond * TICK_MS / 1000f)
    }

    private fun ack(cmd: Int, payload: ByteArray) { notify(NOTIFY_CHAR, frame(cmd, payload)) }

    companion object {
        val SERVICE: UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb")
        val NOTIFY_CHAR: UUID = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb")
        val WRITE_CHAR: UUID = UUID.fromString("0000ffe3-0000-1000-8000-00805f9b34fb")
        const val CMD_CONFIG = 0x05
        const val CMD_TELEMETRY = 0x06
        const val CMD_SET_VOLTS = 0x07
        const val CMD_SET_AMPS = 0x08
        const val CMD_OUTPUT = 0x0C
        private const val TICK_MS = 100L
        /** Below this gap to the set voltage (in volts per ampere) the current tapers (constant voltage). */
        private const val CV_OHMS = 0.1f

        private fun md5Hex(s: String): ByteArray =
            MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02X".format(it) }
                .toByteArray(Charsets.US_ASCII)

        /** `[len][cmd][payload…][sum(cmd, payload) & 0xFF]`, len counting cmd, payload and sum. */
        fun frame(cmd: Int, payload: ByteArray = ByteArray(0)): ByteArray {
            val sum = (cmd + payload.sumOf { it.toInt() and 0xFF }) and 0xFF
            return byteArrayOf((payload.size + 2).toByte(), cmd.toByte()) + payload + sum.toByte()
        }

        /** (cmd, payload) of a well-formed frame, null otherwise. */
        fun unframe(b: ByteArray): Pair<Int, ByteArray>? {
            if (b.size < 3 || (b[0].toInt() and 0xFF) != b.size - 1) return null
            val cmd = b[1].toInt() and 0xFF
            val payload = b.copyOfRange(2, b.size - 1)
            return if (frame(cmd, payload).contentEquals(b)) cmd to payload else null
        }

        fun f32(v: Float): ByteArray = java.nio.ByteBuffer.allocate(4).order(java.nio.ByteOrder.LITTLE_ENDIAN).putFloat(v).array()
        fun f32(b: ByteArray): Float = java.nio.ByteBuffer.wrap(b).order(java.nio.ByteOrder.LITTLE_ENDIAN).float
    }
}
