/*
 * Checks how InMotion frames that arrive split over relay notifications are put back together.
 * Each notification starts with three header bytes: version, message id, and the fragment index,
 * whose top bit 0x80 marks the last fragment. The first test feeds these through
 * WheelBmsSession.onRelayNotify and shows that no pack appears until the final fragment completes
 * the frame. The second test calls BmsRelayReassembler.accept directly and reads lastReject after
 * each refusal.
 */
package app.zaldavio.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class BmsRelayReassemblerTest {
    /**
     * A pack reply with command 0x25, status byte 0x81 and 5000 as LE16 at offset 8; the session
     * reads it as pack 2 at 50.0 V.
     */
    private val reply = inMotionFrame(0x16, 0x25, IntArray(38).apply { this[1] = 0x81; putLE(8, 5000) })

    /**
     * The last flag is ORed into the index byte, so fragment 2 marked last goes out as 0x82.
     */
    private fun notify(msgId: Int, index: Int, last: Boolean, payload: ByteArray, version: Int = 1) =
        byteArrayOf(version.toByte(), msgId.toByte(), (index or if (last) 0x80 else 0).toByte()) + payload

    @Test
    fun relayedFragmentsReassembleIntoAPackReply() {
        val session = WheelBmsSession()
        // Cuts at 15 and 30 spread the frame over three notifies, so two of them end in mid-frame.
        val parts = listOf(reply.copyOfRange(0, 15), reply.copyOfRange(15, 30), reply.copyOfRange(30, reply.size))
        parts.forEachIndexed { i, p ->
            assertTrue(session.packs.isEmpty())
            session.onRelayNotify(notify(7, i, i == parts.lastIndex, p))
        }
        assertEquals(2, session.packs.single().id)
        assertEquals(50.0, session.packs.single().voltage!!, 1e-9)
        assertNull(session.lastRelayReject)
    }

    @Test
    fun malformedOrderedOrOversizedNotifiesAreRejectedAndReset() {
        val r = BmsRelayReassembler()
        val half = reply.copyOf(20)
        // Only the three header bytes arrive, so the reject reports that size.
        assertNull(r.accept(byteArrayOf(1, 7, 0x80.toByte())))
        assertEquals(BmsRelayReassembler.Reject.TooShort(3), r.lastReject)
        assertNull(r.accept(notify(7, 0, true, half, version = 2)))
        assertEquals(BmsRelayReassembler.Reject.UnsupportedVersion(2), r.lastReject)
        r.accept(notify(7, 0, false, half))
        // Index 2 follows index 0, so the reject names the expected index 1 and the received 2.
        assertNull(r.accept(notify(7, 2, true, half)))
        assertEquals(BmsRelayReassembler.Reject.OutOfOrder(1, 2), r.lastReject)
        // 300 bytes plus 219 bytes makes 519, which exceeds the cap; OverCap reports the total the
        // frame would have reached.
        r.accept(notify(8, 0, false, ByteArray(300)))
        assertNull(r.accept(notify(8, 1, true, ByteArray(219))))
        assertEquals(BmsRelayReassembler.Reject.OverCap(519), r.lastReject)
        // A new msgId drops the partial frame of the old one; a completed frame clears the reject.
        r.accept(notify(9, 0, false, half))
        assertEquals(reply.toList(), r.accept(notify(10, 0, true, reply))!!.toList())
        assertNull(r.lastReject)
    }
}
