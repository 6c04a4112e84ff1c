package app.zaldavio.core

import java.util.zip.CRC32
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class VeteranWheelDecoderTest {
    /** DC 5A 5C, length byte, big-endian fields; lengths over 38 carry a CRC-32 (big-endian) after them. */
    private fun frame(len: Int = 32, crcFlip: Int = 0): ByteArray {
        val f = IntArray(len + 4).apply {
            this[0] = 0xDC; this[1] = 0x5A; this[2] = 0x5C; this[3] = len
            putBE(4, 11000)  // 110.00 V
            putBE(6, -253)   // 25.3 km/h
            putBE(16, -125)  // -12.5 A
            putBE(18, 3550)  // 35.5 °C
            putBE(28, 4023)  // model version 4 (Patton)
        }
        if (len > 38) {
            val crc = CRC32().apply { update(f.copyOf(len).bytes()) }.value xor crcFlip.toLong()
            for (i in 0..3) f[len + i] = ((crc shr (24 - 8 * i)) and 0xFF).toInt()
        }
        return f.bytes()
    }

    @Test
    fun sniffedPipelineReadsTheFrame() {
        val pipeline = DirectWheelPipeline()
        val t = pipeline.ingest(byteArrayOf(7) + frame())!!
        assertEquals(WheelBrand.VETERAN, pipeline.resolvedBrand)
        assertEquals(110.0, t.voltage, 1e-9)
        assertEquals(25.3, t.speed, 1e-9)
        assertEquals(-12.5, t.current, 1e-9)
        assertEquals(35.5, t.temperature, 1e-9)
        assertEquals(40, t.battery) // Patton curve: (11000 − 9975) / 25.5
        assertEquals("Patton", pipeline.caps!!.modelName)
    }

    @Test
    fun framingRulesCrcFalseHeaderAndSplit() {
        val d = VeteranWheelDecoder()
        assertEquals(110.0, d.feed(frame(40))!!.voltage, 1e-9)
        assertNull(d.feed(frame(40, crcFlip = 1)))
        d.reset()
        // A header whose length is out of range is a false header; the real frame after it decodes.
        val falseHeader = byteArrayOf(0xDC.toByte(), 0x5A, 0x5C, 10)
        assertEquals(25.3, d.feed(falseHeader + frame())!!.speed, 1e-9)
        val f = frame()
        assertNull(d.feed(f.copyOf(20)))
        assertEquals(35.5, d.feed(f.copyOfRange(20, f.size))!!.temperature, 1e-9)
    }
}
