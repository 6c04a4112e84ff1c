package app.zaldavio.core

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class InMotionV2WheelDecoderTest {
    private val telemetry = IntArray(77).apply {
        putLE(0, 8362)                 // 83.62 V; its low byte 0xAA goes out stuffed as A5 55
        putLE(2, -150)                 // -1.5 A
        putLE(8, 2550)                 // 25.5 km/h
        putLE(34, 8000); putLE(36, 8100) // battery 80 %
        this[58] = 200                 // 200 + 80 - 256 = 24 °C
        this[74] = 0x80                // charging
        this[76] = 0x02                // headlight on
    }
    private val frame = inMotionFrame(0x14, 0x04, telemetry)

    @Test
    fun forcedInMotionPipelineReadsTheTelemetryFrame() {
        val t = DirectWheelPipeline(WheelBrand.IN_MOTION_V2).ingest(frame)!!
        assertEquals(83.62, t.voltage, 1e-9)
        assertEquals(-1.5, t.current, 1e-9)
        assertEquals(25.5, t.speed, 1e-9)
        assertEquals(80, t.battery)
        assertEquals(24.0, t.temperature, 1e-9)
        assertTrue(t.charging && t.chargingValid && t.headlightOn && t.headlightValid)
        assertEquals(83.62 * 1.5, t.power, 1e-9)
    }

    @Test
    fun framingRulesChecksumSplitsNoiseAndReset() {
        val d = InMotionV2WheelDecoder()
        assertNull(d.feed(inMotionFrame(0x14, 0x04, telemetry, checksumFlip = 1)))
        // Split right after the A5 of an escape pair: the first half waits for its partner byte.
        val cut = frame.indexOf(0xA5.toByte()) + 1
        assertNull(d.feed(frame.copyOfRange(0, cut)))
        assertEquals(83.62, d.feed(frame.copyOfRange(cut, frame.size))!!.voltage, 1e-9)
        // Noise, then a frame cut short by the next head: only the whole frame decodes.
        assertEquals(25.5, d.feed(byteArrayOf(1, 2, 3) + frame.copyOf(20) + frame)!!.speed, 1e-9)
        // A non-telemetry command is dropped.
        assertNull(d.feed(inMotionFrame(0x14, 0x02, intArrayOf(1))))
        // Reset drops a partial frame so it cannot merge with later bytes.
        d.feed(frame.copyOf(30)); d.reset()
        assertNull(d.feed(frame.copyOfRange(30, frame.size)))
    }

    @Test
    fun handshakeEndsWithALongerWaitThenTheTelemetryRequest() {
        val init = InMotionV2WheelDecoder().initSequence()
        assertEquals(7, init.size)
        assertEquals(listOf(50L, 50L, 50L, 50L, 50L, 200L, 0L), init.map { it.delayMs })
        val request = inMotionFrame(0x14, 0x04, IntArray(0))
        assertArrayEquals(request, init.last().packet)
        assertArrayEquals(request, InMotionV2WheelDecoder().pollPacket())
    }
}
