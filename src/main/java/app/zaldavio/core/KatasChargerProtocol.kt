package app.zaldavio.core

import java.security.MessageDigest

/**
 * Charger framing over BLE. Pure logic. GATT service/chars: FFE1 (service),
 * FFE2 (notify), FFE3 (write).
 *  frame = [len][cmd][payload…][checksum] ; checksum = sum(cmd+payload) & 0xFF
 */
object KatasChargerProtocol {

    const val SERVICE = "FFE1"
    const val NOTIFY_CHAR = "FFE2"
    const val WRITE_CHAR = "FFE3"

    const val CMD_VERSION = 0x01
    const val CMD_STATUS = 0x02
    const val CMD_POLL_CONFIG = 0x05
    const val CMD_POLL_TELEM = 0x06
    const val CMD_SET_VOLTAGE = 0x07
    const val CMD_SET_CURRENT = 0x08
    const val CMD_OUTPUT = 0x0C

    /**
     * len counts cmd, payload and checksum but not itself, so frame(CMD_POLL_TELEM) gives [0x02,
     * 0x06, 0x06]. Payloads over 253 bytes wrap len through the 0xFF mask.
     */
    fun frame(cmd: Int, payload: ByteArray = ByteArray(0)): ByteArray {
        val body = ArrayList<Int>(2 + payload.size)
        body.add(cmd and 0xFF)
        for (b in payload) body.add(b.toInt() and 0xFF)
        val sum = body.sum() and 0xFF
        body.add(sum)
        val out = ArrayList<Int>(1 + body.size)
        out.add(body.size and 0xFF)
        out.addAll(body)
        return ByteArray(out.size) { out[it].toByte() }
    }

    val pollTelemetry: ByteArray get() = frame(CMD_POLL_TELEM)
    val pollConfig: ByteArray get() = frame(CMD_POLL_CONFIG)
    val pollVersion: ByteArray get() = frame(CMD_VERSION)
    /**
     * Values go out as raw IEEE float32 bits, low byte first.
     */
    fun setVoltage(volts: Float) = frame(CMD_SET_VOLTAGE, f32le(volts))
    fun setCurrent(amps: Float) = frame(CMD_SET_CURRENT, f32le(amps))
    fun output(on: Boolean) = frame(CMD_OUTPUT, byteArrayOf(if (on) 0x01.toByte() else 0x00.toByte()))

    /** `#`(0x23) type(2) + 32-char uppercase hex MD5 of the password + 0x00 + `E`. */
    fun authHandshake(password: String = ""): ByteArray {
        val md5 = MessageDigest.getInstance("MD5").digest(password.toByteArray()).joinToString("") { "%02X".format(it) }
        return byteArrayOf(0x23, 0x02) + md5.toByteArray(Charsets.US_ASCII) + byteArrayOf(0x00, 'E'.code.toByte())
    }

    /** Validate + unwrap one notify notification: returns (cmd, payload) or null on bad length/checksum. */
    data class Reply(val cmd: Int, val payload: ByteArray)

    fun decode(data: ByteArray): Reply? {
        /**
         * Three bytes is the smallest valid frame: len, cmd, checksum.
         */
        if (data.size < 3) return null
        val len = data[0].toInt() and 0xFF
        // A frame body needs at least cmd + checksum.
        if (len < 2 || data.size < 1 + len) return null
        val body = IntArray(len) { data[1 + it].toInt() and 0xFF }
        /**
         * `and` binds tighter than `!=`, so the masked sum of cmd and payload is compared with the
         * checksum byte.
         */
        if (body[len - 1] != (body.sum() - body[len - 1]) and 0xFF) return null
        return Reply(body[0], ByteArray(len - 2) { body[1 + it].toByte() })
    }

    /** Telemetry: output voltage is a float32 LE at payload offset 0. */
    fun telemetryVoltage(data: ByteArray): Float? {
        val r = decode(data) ?: return null
        // Replies to other commands or with fewer than 4 payload bytes give null, not a partial
        // value.
        if (r.cmd != CMD_POLL_TELEM || r.payload.size < 4) return null
        return Float.fromBits(
            (r.payload[0].toInt() and 0xFF) or
                ((r.payload[1].toInt() and 0xFF) shl 8) or
                ((r.payload[2].toInt() and 0xFF) shl 16) or
                ((r.payload[3].toInt() and 0xFF) shl 24),
        )
    }

    /** Pull every float32 LE from a telemetry payload, tagged by byte offset. */
    fun telemetryFloats(data: ByteArray): List<Pair<Int, Float>> {
        val r = decode(data) ?: return emptyList()
        if (r.cmd != CMD_POLL_TELEM) return emptyList()
        val out = mutableListOf<Pair<Int, Float>>()
        var off = 0
        // Offsets run 0, 4, 8 and so on; 1–3 trailing bytes are dropped.
        while (off + 4 <= r.payload.size) {
            val v = ((r.payload[off].toInt() and 0xFF) or
                ((r.payload[off + 1].toInt() and 0xFF) shl 8) or
                ((r.payload[off + 2].toInt() and 0xFF) shl 16) or
                ((r.payload[off + 3].toInt() and 0xFF) shl 24))
            val f = Float.fromBits(v)
            out.add(off to f)
            off += 4
        }
        return out
    }

    private fun f32le(v: Float): ByteArray {
        // Raw bits keep the exact NaN pattern instead of collapsing it.
        val bits = java.lang.Float.floatToRawIntBits(v)
        return IntArray(4) { (bits ushr (8 * it)) and 0xFF }.let { b -> ByteArray(4) { b[it].toByte() } }
    }

    // Parses hex pairs; pairs that are not valid hex are skipped.
    fun dataFromHex(hex: String): ByteArray {
        val out = ArrayList<Byte>(hex.length / 2)
        var i = 0
        // An odd trailing character is ignored.
        while (i + 2 <= hex.length) {
            hex.substring(i, i + 2).toIntOrNull(16)?.let { out.add(it.toByte()) }
            i += 2
        }
        return out.toByteArray()
    }
}
