package app.zaldavio.core

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Decoder for Begode BLE packets. Handles the 24-byte Packet A frame (marker 0x00 at byte 18):
 *   • voltage    = u16BE(2)  / 100          → V
 *   • speed      = |i16BE(4)| * 3.6 / 100   → km/h
 *   • current    = i16BE(10) / 100          → A    (signed)
 *   • temperature= i16BE(12) / 340 + 36.53  → °C
 *   • PWM        = |i16BE(14)| / 10         → %    (clamped 0..100)
 *   • battery %  = linear voltage→% against the pack's full-charge voltage, else 0
 *   • power      = voltage * |current|
 * Speed and temperature pass through the plausibility filters.
 */
class BegodeWheelDecoder(
    private val fullChargeVoltage: Double? = null
) : WheelDecoder {

    constructor(pack: WheelPackClass?) : this(pack?.fullChargeVoltage)

    override val brand: WheelBrand = WheelBrand.BEGODE

    override val caps: WheelCaps
        get() = WheelCaps(
            brand = WheelBrand.BEGODE,
            hasTemp = true,
            hasHeadlight = true,
            hasBeep = true,
            modelName = packClassVolts()?.let { "Begode ${it}V" } ?: "Begode"
        )

    // Nearest nominal pack class for the configured full-charge voltage.
    private fun packClassVolts(): Int? {
        val fv = fullChargeVoltage ?: return null
        var best: Int? = null
        var bestDist = 1E9
        // Nearest by absolute distance, and the strict < keeps the earlier class on a tie. A 90.0
        // V pack is 6.0 from 84.0 and 10.8 from 100.8, so it reports 84.
        for ((full, vc) in listOf(67.2 to 67, 84.0 to 84, 100.8 to 100, 126.0 to 126, 134.4 to 134)) {
            val d = abs(fv - full)
            if (d < bestDist) { bestDist = d; best = vc }
        }
        return best
    }

    fun batteryPercent(voltage: Double): Int {
        val full = fullChargeVoltage ?: return 0
        if (full <= 0 || voltage.isInfinite() || voltage.isNaN()) return 0
        // For 84.0 V full, empty is 66.0 V and the range is 18.0, so 75.0 V gives 50%. Readings
        // outside the range clamp to 0 or 100.
        val empty = full * 0.7857142857142856
        val range = full - empty
        if (range <= 0) return 0
        return min(max((voltage - empty) / range * 100.0, 0.0), 100.0).roundToInt()
    }

    // Packets can span BLE notifications, so bytes accumulate here. The buffer is capped, and a trailing
    // 0x55 is kept when no SYNC is found so it can join the next notification.
    // Returns null when no complete Packet A was decoded.
    private val buffer = ArrayList<Int>()

    override fun feed(data: ByteArray): EUCTelemetry? {
        val ub = data.toUBytes()
        buffer.addAll(ub.asList())

        if (buffer.size > MAX_BUFFER) {
            // Past 256 bytes only the last 23 are kept, too few for a whole frame, so at most one
            // trailing partial frame survives.
            buffer.removeFront(buffer.size - (PACKET_LEN - 1))
        }

        var latest: EUCTelemetry? = null
        // Drains every complete frame. Only the last Packet A is returned, and frames with other
        // markers are consumed unused.
        while (true) {
            val packet = extractPacket() ?: break
            if (packet[18] == PACKET_A_MARKER) {
                latest = decodePacketA(packet)
            }
        }
        return latest
    }

    private fun extractPacket(): IntArray? {
        while (true) {
            // (1) SYNC: the 0x55 0xAA pair.
            val syncIndex = run {
                val n = buffer.size
                var i = 0
                while (i + 1 < n) {
                    if (buffer[i] == 0x55 && buffer[i + 1] == 0xAA) return@run i
                    i++
                }
                -1
            }
            val n = buffer.size
            if (syncIndex < 0) {
                val endsWithFirstSync = n > 0 && buffer[n - 1] == 0x55
                buffer.clear()
                if (endsWithFirstSync) buffer.add(0x55) // keep dangling 0x55 for the next notification
                return null
            }

            // (2) Drop junk before SYNC; wait for a full frame.
            if (syncIndex > 0) buffer.removeFront(syncIndex)
            if (buffer.size < PACKET_LEN) return null

            // (3) Verify the 0x5A end marker.
            if (buffer[20] == 0x5A && buffer[21] == 0x5A && buffer[22] == 0x5A && buffer[23] == 0x5A) {
                val extracted = IntArray(PACKET_LEN) { buffer[it] }
                buffer.removeFront(PACKET_LEN)
                return extracted
            }

            // (4) False SYNC (no end marker) — re-find SYNC on next pass.
            buffer.removeFront(1)
        }
    }

    /** Packet A decode (24 bytes). */
    private fun decodePacketA(f: IntArray): EUCTelemetry {
        val voltage = WheelBytes.u16BE(f, 2) / 100.0
        // Raw 1000 gives 36.0 km/h. abs drops the sign, so direction is lost.
        val speedCmPerSec = abs(WheelBytes.i16BE(f, 4).toDouble()) * 3.6 / 100.0   // km/h
        val current = WheelBytes.i16BE(f, 10) / 100.0   // signed
        // Raw 0 reads 36.53 °C, and each 340 counts adds one degree.
        val temperature = WheelBytes.i16BE(f, 12) / 340.0 + 36.53
        // Raw 1234 reads 123.4 and clamps to 100. Raw -500 reads 50.
        val pwm = min(max(abs(WheelBytes.i16BE(f, 14).toDouble()) / 10.0, 0.0), 100.0) // /10 → %, clamped 0..100
        return EUCTelemetry(
            isConnected = true,
            battery = batteryPercent(voltage),
            speed = WheelBytes.plausibleSpeed(speedCmPerSec),
            voltage = voltage,
            temperature = WheelBytes.plausibleTemp(temperature),
            current = current,
            power = voltage * abs(current),
            pwm = pwm,
            pwmValid = true
        )
    }

    override fun headlightCommand(on: Boolean): ByteArray = byteArrayOf(if (on) 0x51 else 0x45)
    fun lightModeStrobeCommand(): ByteArray = byteArrayOf(0x54)
    override fun beepCommand(): ByteArray = byteArrayOf(0x62)
    override fun reset() {
        buffer.clear()
    }

    companion object {
        private const val PACKET_LEN = 24
        private const val MAX_BUFFER = 256
        private const val PACKET_A_MARKER = 0x00
    }
}
