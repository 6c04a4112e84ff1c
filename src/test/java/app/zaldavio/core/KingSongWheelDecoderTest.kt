/*
 * KingSongWheelDecoder reads 20-byte frames headed AA 55 and decodes only tag 0xA9 as telemetry.
 * Tag 0xBB carries a model name that sets the pack class; without a name, a run of high voltages
 * raises the class. The battery percent follows from the pack class. The pipeline finds the brand
 * from the bytes and takes the pack from the wheel name.
 */
package app.zaldavio.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class KingSongWheelDecoderTest {
    /** 20-byte frame: AA 55, little-endian fields, tag at 16. */
    private fun live(centivolts: Int = 7250): ByteArray = IntArray(20).apply {
        this[0] = 0xAA; this[1] = 0x55
        putLE(2, centivolts) // 72.5 V
        putLE(4, 2500)       // 25.0 km/h
        putLE(10, -300)      // -3.0 A
        putLE(12, 3500)      // 35.0 °C
        this[16] = 0xA9
    }.bytes()

    private fun name(text: String): ByteArray = IntArray(20).apply {
        this[0] = 0xAA; this[1] = 0x55
        text.forEachIndexed { i, c -> this[2 + i] = c.code }
        this[16] = 0xBB
    }.bytes()

    @Test
    fun sniffedPipelineReadsTheLiveFrameWithTheCatalogPack() {
        // The name KS-S18 selects the 84 V catalog pack, which has 20 cells.
        val pipeline = DirectWheelPipeline(wheelName = "KS-S18")
        val t = pipeline.ingest(byteArrayOf(1, 2) + live())!!
        assertEquals(WheelBrand.KING_SONG, pipeline.resolvedBrand)
        assertEquals(72.5, t.voltage, 1e-9)
        assertEquals(25.0, t.speed, 1e-9)
        assertEquals(-3.0, t.current, 1e-9)
        assertEquals(35.0, t.temperature, 1e-9)
        assertEquals(50, t.battery) // 20 cells: (7250 − 6250) / 20
        assertEquals("KingSong 84V", pipeline.caps!!.modelName)
    }

    @Test
    fun packClassComesFromTheNameFrameOrTheVoltagePeak() {
        val named = KingSongWheelDecoder(84.0)
        // A name frame produces no telemetry but sets the pack class.
        assertNull(named.feed(name("KSS22")))
        // KSS22 maps to a 126 V class, which has 30 cells.
        assertEquals(126, named.detectedPackClassVolts)
        assertEquals(54, named.feed(live(11000))!!.battery) // 30 cells: (11000 − 9375) / 30

        // Three samples above the 84 V default by more than the margin reclassify to 100.8 V.
        val peaked = KingSongWheelDecoder(84.0)
        // The first two high samples still use 84 V, so the battery clamps at 100.
        assertEquals(100, peaked.feed(live(9500))!!.battery)
        assertEquals(100, peaked.feed(live(9500))!!.battery)
        assertEquals(83, peaked.feed(live(9500))!!.battery) // 24 cells: (9500 − 7500) / 24
        assertEquals(100, peaked.detectedPackClassVolts)
    }

    @Test
    fun framingKeepsADanglingHeadByteAndDropsOtherTags() {
        val d = KingSongWheelDecoder(84.0)
        val f = live()
        // The trailing 0xAA is kept as a possible head, and the next notify starts with the 55
        // that completes it.
        assertNull(d.feed(byteArrayOf(1, 2, 0xAA.toByte())))
        assertEquals(72.5, d.feed(f.copyOfRange(1, f.size))!!.voltage, 1e-9)
        // The same frame with tag 0x4C is consumed without telemetry.
        assertNull(d.feed(f.copyOf().also { it[16] = 0x4C }))
    }
}
