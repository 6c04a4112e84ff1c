// Stand-in for a chest strap with the standard Heart Rate service: sends a Heart Rate Measurement
// (0x2A37) each second from the given bpm, with sensor contact and one RR interval.
package app.zaldavio.stubs

import java.util.UUID

class HeartRateStrapStub(
    /** The heart rate the strap measures; may be changed while it streams. */
    var bpm: Int,
    name: String = "HRM-Dual:4C1F",
    address: String = "E8:4C:1F:30:12:9A",
) : FakePeripheral(address, name, listOf(SERVICE), periodMs = 1000) {

    init {
        service(SERVICE, MEASUREMENT to NOTIFY)
    }

    override fun tick() {
        notify(MEASUREMENT, measurement(bpm))
    }

    companion object {
        val SERVICE: UUID = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")
        val MEASUREMENT: UUID = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb")

        /** Flags (bit0 UINT16 value, bits1-2 contact supported+detected, bit4 RR present), value, RR in 1/1024 s. */
        fun measurement(bpm: Int): ByteArray {
            val wide = bpm > 0xFF
            val rr = if (bpm > 0) 60 * 1024 / bpm else 0
            val flags = (if (wide) 0x01 else 0) or 0x06 or 0x10
            val value = if (wide) byteArrayOf(bpm.toByte(), (bpm shr 8).toByte()) else byteArrayOf(bpm.toByte())
            return byteArrayOf(flags.toByte()) + value + byteArrayOf(rr.toByte(), (rr shr 8).toByte())
        }
    }
}
