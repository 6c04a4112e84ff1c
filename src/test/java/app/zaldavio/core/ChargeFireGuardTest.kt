/*
 * preflightBlock takes a cell count, a wheel name and a charger reading, and returns null when
 * charging may be armed or a ChargeBlock giving the reason.
 */
package app.zaldavio.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ChargeFireGuardTest {
    @Test
    fun armingNeedsALiveReadingThatFitsThePack() {
        fun check(v: Float?) = ChargeFireGuard.preflightBlock(20, "Sherman", v)
        assertEquals(ChargeBlock.AwaitingReading, check(null))
        assertEquals(ChargeBlock.AwaitingReading, check(3f)) // a disconnected charger reads near zero
        assertNull(check(72f))
        assertNull(check(85f)) // 4.25 V × 20 is still plausible
        // PackMismatch holds the reading, the cell count that reading suggests (14 at 50 V, 25 at
        // 90 V), the expected 20 and the wheel name.
        assertEquals(ChargeBlock.PackMismatch(50f, 14, 20, "Sherman"), check(50f))
        assertEquals(ChargeBlock.PackMismatch(90f, 25, 20, "Sherman"), check(90f))
    }
}
