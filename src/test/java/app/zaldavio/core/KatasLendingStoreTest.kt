/*
 * KatasLendingStore keeps an accepted borrow grant in KatasLendPersistence, here the in-memory
 * Box. A new store instance reloads the grant. A grant that has lapsed is refused, dropped on
 * load, or cleared once a query finds it past exp.
 */
package app.zaldavio.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class KatasLendingStoreTest {
    private class Box(var json: String? = null) : KatasLendPersistence {
        override fun load() = json
        override fun save(json: String?) { this.json = json }
    }

    private val now = KatasLending.nowSeconds()
    private fun grant(iat: Double) = KatasLendGrant.create("KATAS-01", "bob", "alice", "n1", iat = iat, ttl = 600.0)

    @Test
    fun borrowGrantIsKeptAcrossRestartsUntilItLapses() {
        val box = Box()
        val store = KatasLendingStore(box)
        // iat is now minus 700 and the ttl is 600, so the grant lapsed 100 s ago.
        assertFalse(store.acceptBorrow(grant(now - 700), now)) // already expired
        assertNull(box.json)
        val g = grant(now)
        assertTrue(store.acceptBorrow(g, now))

        val restarted = KatasLendingStore(box)
        assertEquals(g, restarted.borrowGrant.value)
        assertTrue(restarted.isBorrowActive("katas-01", now + 10))
        // now + 600 equals exp, so no charger is active.
        assertNull(restarted.activeBorrowChargerName(now + 600))
        assertNull(box.json) // the lapsed grant was cleared from storage too

        // An expired grant written straight into storage is discarded when the store loads and
        // erased from storage.
        box.json = grant(now - 700).json()
        assertNull(KatasLendingStore(box).borrowGrant.value)
        assertNull(box.json)
    }
}
