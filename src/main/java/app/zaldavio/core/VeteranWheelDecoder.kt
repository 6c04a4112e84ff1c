/*
 * Reassembles Veteran wheel frames from byte chunks of any size and turns each complete frame into
 * an EUCTelemetry snapshot. feed appends bytes to a buffer that is shared across calls. findHeader
 * aligns that buffer on the three-byte header, then the length byte and, for long payloads, a
 * trailing CRC-32 decide whether a frame is accepted. decodeFrame reads fixed big-endian offsets
 * and records the model version, which later steers caps, the battery curve and beepCommand. reset
 * returns the buffer and the model state to their initial values.
 */
package app.zaldavio.core

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Veteran decoder: header 0xDC 0x5A 0x5C, byte [3] is the payload length;
 * fixed layout (voltage/speed/current/temp/modelVer); payloads longer than
 * 38 bytes are followed by a CRC-32.
 */
class VeteranWheelDecoder : WheelDecoder {
    override val brand = WheelBrand.VETERAN

    /**
     * Built on each read so modelName follows the latest decoded frame.
     */
    override val caps: WheelCaps
        get() = WheelCaps(
            brand = brand,
            hasHeadlight = true, hasBeep = true, hasLightModes = true,
            modelName = modelName
        )

    /**
     * Unsigned byte values (0..255), kept across feed calls until a whole frame is present.
     */
    private val buffer = mutableListOf<Int>()
    /**
     * Model version from the last decoded frame; it stays -1 until a frame arrives, so beepCommand
     * sends the long packet.
     */
    private var lastMVer = -1
    private var modelName = "Veteran"

    /** Battery percentage from the pack voltage in centivolts, using the curve for the model version. */
    fun batteryPercent(centivolts: Int, mVer: Int): Int {
        // Negative versions, and any version not listed below, yield 0. Each curve is linear in
        // two pieces. Example: mVer 4 at 11000 centivolts takes the middle branch, (11000 - 9975)
        // / 25.5 ≈ 40.2, which rounds to 40.
        if (mVer < 0) return 0
        val pct = when {
            mVer < 4 -> when {
                centivolts > 10020 -> 100.0
                centivolts > 8160 -> (centivolts - 8070).toDouble() / 19.5
                centivolts > 7935 -> (centivolts - 7935).toDouble() / 48.75
                else -> 0.0
            }
            mVer == 4 || mVer == 7 || mVer == 43 -> when {
                centivolts > 12525 -> 100.0
                centivolts > 10200 -> (centivolts - 9975).toDouble() / 25.5
                centivolts > 9600 -> (centivolts - 9600).toDouble() / 67.5
                else -> 0.0
            }
            mVer == 5 || mVer == 6 || mVer == 9 || mVer == 42 || mVer == 44 -> when {
                centivolts > 15030 -> 100.0
                centivolts > 12240 -> (centivolts - 11970).toDouble() / 30.6
                centivolts > 11520 -> (centivolts - 11520).toDouble() / 81.0
                else -> 0.0
            }
            mVer == 8 -> when {
                centivolts > 17535 -> 100.0
                centivolts > 14280 -> (centivolts - 14123).toDouble() / 34.125
                centivolts > 13886 -> (centivolts - 13886).toDouble() / 85.3125
                else -> 0.0
            }
            else -> return 0
        }
        return Math.min(Math.max(pct, 0.0), 100.0).roundToInt()
    }

    override fun feed(data: ByteArray): EUCTelemetry? {
        // Bytes are stored as unsigned ints so the header and length comparisons work on 0..255.
        buffer.addAll(data.toUBytes().toList())
        // Past 512 buffered values, only the newest 127 are kept, one short of the largest frame.
        if (buffer.size > MAX_BUFFER) buffer.removeFront(buffer.size - (MAX_FRAME - 1))

        var latest: EUCTelemetry? = null

        while (true) {
            // Find header.
            val idx = findHeader()
            if (idx == null) break
            // Drops the bytes before the header so that index 0 is the frame start for the checks
            // below.
            if (idx > 0) buffer.removeFront(idx)

            if (buffer.size < 4) break
            val payloadLen = buffer[3]
            val length = payloadLen + 4
            // Total lengths 36..128 are accepted, which means a length byte of 32..124. The 36
            // minimum keeps decodeFrame's reads, up to index 35, in range. A bad length drops one
            // byte and rescans.
            if (length < MIN_FRAME || length > MAX_FRAME) { buffer.removeFront(1); continue }
            // The frame is incomplete, so the loop waits for more bytes with the header still at
            // index 0.
            if (buffer.size < length) break

            if (payloadLen > 38) {
                // CRC-32 over the first payloadLen bytes, stored big-endian right after them.
                val computed = crc32Ieee(buffer, payloadLen)
                val expected = (buffer[payloadLen].toLong() shl 24) or
                        (buffer[payloadLen + 1].toLong() shl 16) or
                        (buffer[payloadLen + 2].toLong() shl 8) or
                        buffer[payloadLen + 3].toLong()
                // On a mismatch only one byte is dropped, so a real header inside the rejected
                // bytes can still be found.
                if ((computed and 0xFFFFFFFFL) != expected) { buffer.removeFront(1); continue }
            }

            // The frame is copied before removal because subList is a view of the buffer.
            val frame = buffer.subList(0, length).toIntArray()
            buffer.removeFront(length)
            // Every complete frame is decoded, but only the last one in this call is returned, or
            // null if none completed.
            decodeFrame(frame).let { latest = it }
        }
        return latest
    }

    /**
     * First 3-byte header index in the buffer, or null. Without a header only a
     * possible partial header at the tail is kept.
     */
    private fun findHeader(): Int? {
        val n = buffer.size
        // The range is empty when fewer than three bytes are buffered, so the code falls through
        // to the tail trim.
        for (i in 0..n - 3) {
            if (buffer[i] == HDR0 && buffer[i + 1] == HDR1 && buffer[i + 2] == HDR2) return i
        }
        // Keep a partial prefix at the tail (max length 2).
        var keep = 0
        if (n >= 1 && buffer[n - 1] == HDR0) {
            keep = 1
        } else if (n >= 2 && buffer[n - 2] == HDR0 && buffer[n - 1] == HDR1) {
            keep = 2
        }
        // Example: a buffer ending [0x10, 0xDC] keeps only 0xDC; a buffer with no header prefix at
        // its tail is emptied.
        if (keep < n) buffer.removeFront(n - keep)
        return null
    }

    private fun decodeFrame(f: IntArray): EUCTelemetry {
        val t = EUCTelemetry()
        t.isConnected = true

        // The raw value stays in centivolts for batteryPercent; only the telemetry field is scaled
        // to volts.
        val voltage = WheelBytes.u16BE(f, 4)
        t.voltage = voltage / 100.0
        t.speed = abs(WheelBytes.i16BE(f, 6).toDouble()) / 10.0
        t.current = WheelBytes.i16BE(f, 16) / 10.0
        t.temperature = WheelBytes.i16BE(f, 18) / 100.0

        // Integer division keeps the thousands: a raw 4012 gives version 4 (Patton), which also
        // selects the battery curve.
        val mVer = WheelBytes.u16BE(f, 28) / 1000
        lastMVer = mVer
        modelName = Companion.modelName(mVer)

        t.pitch = WheelBytes.i16BE(f, 32) / 100.0
        t.pwm = Math.min(Math.max(WheelBytes.u16BE(f, 34) / 100.0, 0.0), 100.0)
        t.pwmValid = true
        t.battery = batteryPercent(voltage, mVer)
        // Absolute current keeps power non-negative when the current is negative.
        t.power = t.voltage * abs(t.current)
        return t
    }

    override fun headlightCommand(on: Boolean): ByteArray =
        (if (on) "SetLightON" else "SetLightOFF").toByteArray(Charsets.US_ASCII)

    // A single "b" for mVer 0..2, otherwise the "LkAp" packet.
    override fun beepCommand(): ByteArray =
        if (lastMVer in 0..2) byteArrayOf(0x62)
        else byteArrayOf(0x4C, 0x6B, 0x41, 0x70, 0x0E, 0x00,
            -0x80, -0x80, -0x80, 0x01, -0x36, -0x79, -0x1A, 0x6F)

    /**
     * Restores the same state as a new instance: empty buffer, unknown version and default name.
     */
    override fun reset() { buffer.clear(); lastMVer = -1; modelName = "Veteran" }

    companion object {
        private const val HDR0 = 0xDC
        private const val HDR1 = 0x5A
        private const val HDR2 = 0x5C
        private const val MAX_BUFFER = 512
        private const val MIN_FRAME = 36
        private const val MAX_FRAME = 128

        /**
         * Versions 0 and 1 both map to Sherman; unknown or negative versions fall back to the
         * brand name.
         */
        fun modelName(mVer: Int): String = when {
            mVer < 0 -> "Veteran"
            mVer <= 1 -> "Sherman"
            mVer == 2 -> "Abrams"
            mVer == 3 -> "Sherman S"
            mVer == 4 -> "Patton"
            mVer == 5 -> "Lynx"
            mVer == 6 -> "Sherman L"
            mVer == 7 -> "Patton S"
            mVer == 8 -> "Oryx"
            mVer == 9 -> "Lynx S"
            mVer == 42 -> "Nosfet Apex"
            mVer == 43 -> "Nosfet Aero"
            mVer == 44 -> "Nosfet Aeon"
            else -> "Veteran"
        }

        // CRC-32 (IEEE 802.3): poly 0xEDB88320, init 0xFFFFFFFF, final XOR 0xFFFFFFFF.
        private fun crc32Ieee(d: List<Int>, n: Int): Long {
            // Table-free reflected form: each byte is XORed in, then shifted out one bit at a
            // time.
            var c = 0xFFFFFFFFL
            for (i in 0 until n) {
                c = c xor d[i].toLong()
                repeat(8) {
                    val lsb = c and 1L
                    c = c shr 1
                    if (lsb != 0L) c = c xor 0xEDB88320L
                }
            }
            // The result is masked to 32 bits so it compares directly with the big-endian value
            // assembled in feed.
            return (c xor 0xFFFFFFFFL) and 0xFFFFFFFFL
        }
    }
}
