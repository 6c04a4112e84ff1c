package app.zaldavio.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class BegodeWheelDecoderTest {
    /** Packet A as the decoder reads it: 55 AA, big-endian fields, marker at 18, 5A x4 at 20..23. */
    private fun packet(marker: Int = 0x00, tempRaw: Int = 340): ByteArray = IntArray(24).apply {
        this[0] = 0x55; this[1] = 0xAA
        putBE(2, 7500)     // 75.0 V
        putBE(4, -1000)    // |−1000| × 3.6 / 100 = 36 km/h
        putBE(10, 250)     // 2.5 A
        putBE(12, tempRaw) // 340 / 340 + 36.53 = 37.53 °C
        putBE(14, 500)     // PWM 50 %
        this[18] = marker
        for (i in 20..23) this[i] = 0x5A
    }.bytes()

    @Test
    fun sniffedPipelineReadsPacketAWithTheRidersPack() {
        val pipeline = DirectWheelPipeline(
            wheelName = "Master",
            chargeProfiles = listOf(WheelChargeProfile("p1", "Master", 20)),
        )
        val t = pipeline.ingest(byteArrayOf(1, 2, 3) + packet())!!
        assertEquals(WheelBrand.BEGODE, pipeline.resolvedBrand)
        assertEquals(75.0, t.voltage, 1e-9)
        assertEquals(36.0, t.speed, 1e-9)
        assertEquals(50, t.battery) // 84 V full, 66 V empty
        assertEquals(37.53, t.temperature, 1e-9)
        assertEquals(2.5, t.current, 1e-9)
        assertTrue(t.pwmValid); assertEquals(50.0, t.pwm, 1e-9)
    }

    @Test
    fun framingRulesAndPlausibility() {
        val d = BegodeWheelDecoder(84.0)
        val p = packet()
        // A dangling 0x55 waits for the rest of the sync in the next notification.
        assertNull(d.feed(byteArrayOf(0x10, 0x55)))
        assertEquals(75.0, d.feed(p.copyOfRange(1, p.size))!!.voltage, 1e-9)
        // A false sync without the end marker is skipped and the real packet behind it decodes.
        assertEquals(36.0, d.feed(byteArrayOf(0x55, 0xAA.toByte()) + p)!!.speed, 1e-9)
        // Other packet types are consumed without telemetry.
        assertNull(d.feed(packet(marker = 0x04)))
        // An implausible temperature reads as 0; without a known pack the battery is 0.
        assertEquals(0.0, d.feed(packet(tempRaw = 32767))!!.temperature, 0.0)
        assertEquals(0, BegodeWheelDecoder().feed(p)!!.battery)
    }
}
