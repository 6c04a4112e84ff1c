/*
 * Status (sub-command 0x81) and cell-list (0x82) payloads are wrapped by inMotionFrame and fed to
 * WheelBmsSession. The session merges both replies into one pack, whose id comes from the command
 * byte. poll sends requests through the constructor hook and returns false when there is none.
 * Frames the session cannot read raise unparsedFrames and leave packs unchanged. parseResponse is
 * also tested on its own, to show how out-of-range fields become null or empty.
 */
package app.zaldavio.core

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class InMotionBmsProtocolTest {
    /** STATUS payload: byte 1 = 0x81, signed LE16 fields at 8..22, thermal block 26..37. */
    private fun status(remaining: Int = 1500, cellMv: Int = 4100, thermal: IntArray = IntArray(12) { 200 }, cycles: Int = 12) =
        IntArray(38).apply {
            this[0] = 0x24; this[1] = 0x81
            putLE(8, 8400); putLE(10, -250); putLE(12, 300)
            putLE(14, 2000); putLE(16, remaining); putLE(18, cycles)
            putLE(20, cellMv); putLE(22, 4080)
            thermal.copyInto(this, 26)
        }

    private val cells = IntArray(10).apply {
        this[0] = 0x24; this[1] = 0x82
        putLE(2, 4105); putLE(4, 4080); putLE(6, 4095); putLE(8, 1000) // the 4th is implausible: the list ends
    }

    @Test
    fun sessionPollsThePacksAndMergesStatusAndCellReplies() {
        val sent = mutableListOf<ByteArray>()
        // A fixed clock makes lastUpdateMillis exact, and two packs are polled.
        val session = WheelBmsSession { sent += it }.apply { packsToPoll = 2; nowMillis = { 1234L } }
        assertTrue(session.poll())
        // Two packs give four requests: the first asks pack 1 (0x24) with sub 0x01, and the last
        // asks pack 2 (0x25) with sub 0x02.
        assertEquals(4, sent.size)
        assertArrayEquals(inMotionFrame(0x16, 0x02, intArrayOf(0x24, 0x01)), sent[0])
        assertArrayEquals(inMotionFrame(0x16, 0x02, intArrayOf(0x25, 0x02)), sent[3])

        session.onDirectFrame(inMotionFrame(0x16, 0x24, status()))
        session.onDirectFrame(inMotionFrame(0x16, 0x24, cells))
        val pack = session.packs.single()
        assertEquals(1, pack.id)
        // The LE16 fields scale by 1/100: 8400 is 84.0 V, -250 is -2.5 A and 300 is 3.0 A.
        assertEquals(84.0, pack.voltage!!, 1e-9)
        assertEquals(-2.5, pack.current!!, 1e-9)
        assertEquals(3.0, pack.currentAlt!!, 1e-9)
        // 1500 remaining out of the 2000 at offset 14 gives 75 %.
        assertEquals(75, pack.remainingPercent)
        assertEquals(12, pack.cycleCount)
        // The BMS-reported delta is 4100 minus 4080, read from offsets 20 and 22.
        assertEquals(20, pack.bmsCellDeltaMv)
        assertArrayEquals(doubleArrayOf(4.105, 4.08, 4.095), pack.cells.toDoubleArray(), 1e-9)
        // cellDeltaMv is computed from the cell list: 4105 minus 4080 gives 25.
        assertEquals(25, pack.cellDeltaMv)
        // Twelve thermal bytes of 200 read as 24.0.
        assertEquals(24.0, pack.thermalRefC!!, 1e-9)
        assertEquals(1234L, pack.lastUpdateMillis)
        assertEquals(0, session.unparsedFrames)
    }

    @Test
    fun framesThatAreNotPackRepliesAreCountedAndChangeNothing() {
        val session = WheelBmsSession()
        assertEquals(false, session.poll()) // no send hook
        // The cases are wrong flags, a command above 0x27, a bad checksum, unknown sub-command
        // 0x83, and a first cell of 16 mV. Each is counted and none creates a pack.
        listOf(
            inMotionFrame(0x14, 0x24, status()),                 // wrong flags
            inMotionFrame(0x16, 0x28, status()),                 // command beyond pack 4
            inMotionFrame(0x16, 0x24, status(), checksumFlip = 1),
            inMotionFrame(0x16, 0x24, intArrayOf(0x24, 0x83)),   // unknown sub-command
            inMotionFrame(0x16, 0x24, intArrayOf(0x24, 0x82, 0x10, 0x00)), // first cell implausible
        ).forEach(session::onDirectFrame)
        assertEquals(5, session.unparsedFrames)
        assertTrue(session.packs.isEmpty())
    }

    @Test
    fun implausibleStatusReadbacksAreDroppedNotShown() {
        // Three of the twelve bytes sit at 160 against a median of 200, so the whole thermal block
        // is dropped.
        val outliers = IntArray(12) { if (it < 3) 160 else 200 } // three bytes far from the median
        val r = InMotionBmsProtocol.parseResponse(
            inMotionFrame(0x16, 0x27, status(remaining = 2500, cellMv = 5000, thermal = outliers, cycles = 6000)),
        ) as InMotionBmsProtocol.Response.Status
        assertEquals(4, r.pack)
        // 2500 out of 2000 is 125 %, which is over the limit.
        assertNull(r.remainingPercent) // above 120 % of capacity
        assertNull(r.maxCell)
        assertTrue(r.thermalRaw.isEmpty())
        assertNull(r.cycleCount)
        // Voltage is still reported even though the other fields were rejected.
        assertEquals(84.0, r.voltage, 1e-9)
    }
}
