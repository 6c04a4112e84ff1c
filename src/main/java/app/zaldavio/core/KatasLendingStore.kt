package app.zaldavio.core

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The lending state, separated from persistence. It tracks the two roles
 * independently, because the same device can hold both:
 *
 *  - **borrower side** — [acceptBorrow] verifies a grant; [activeBorrowChargerName]
 *    /[isBorrowActive] authorise against the grant's own expiry.
 *  - **charger side** — [recordLend]/[revokeLend] maintain [outstandingLends].
 *    [clear] drops the borrow grant.
 *
 * The live set lives in-memory; the borrow grant is persisted through
 * [KatasLendPersistence].
 */
class KatasLendingStore(private val persistence: KatasLendPersistence) {
    /**
     * This runs during construction, so persistence must be usable first. A stored grant that is
     * expired or fails to decode starts as null.
     */
    private val _borrowGrant = MutableStateFlow(loadBorrow())
    val borrowGrant: StateFlow<KatasLendGrant?> = _borrowGrant.asStateFlow()

    private val _outstandingLends = MutableStateFlow<List<KatasLendGrant>>(emptyList())
    val outstandingLends: StateFlow<List<KatasLendGrant>> = _outstandingLends.asStateFlow()

    // --- borrower side --------------------------------------------------

    fun acceptBorrow(grant: KatasLendGrant, now: Double = KatasLending.nowSeconds()): Boolean {
        // A rejected grant leaves the current grant and storage unchanged.
        if (!grant.isValid || grant.isExpired(now)) return false
        _borrowGrant.value = grant
        saveBorrow()
        return true
    }

    /** The unexpired borrow grant, or null — expires (and clears) a lapsed one. */
    fun activeBorrowGrant(now: Double = KatasLending.nowSeconds()): KatasLendGrant? {
        val g = _borrowGrant.value ?: return null
        // Reading a lapsed grant clears it from memory and persistence, so these getters have side
        // effects.
        if (g.isExpired(now)) { clear(); return null }
        return g
    }

    fun activeBorrowChargerName(now: Double = KatasLending.nowSeconds()): String? =
        activeBorrowGrant(now)?.charger

    fun isBorrowActive(forName: String, now: Double = KatasLending.nowSeconds()): Boolean =
        activeBorrowGrant(now)?.authorises(forName, now) ?: false

    /** Expire the stored grant if it has lapsed; true if a grant was cleared. */
    fun expire(now: Double = KatasLending.nowSeconds()): Boolean {
        val g = _borrowGrant.value ?: return false
        if (!g.isExpired(now)) return false
        clear()
        return true
    }

    fun clear() {
        _borrowGrant.value = null
        // Saving null erases the stored grant, so it is not reloaded on the next start.
        persistence.save(null)
    }

    // --- charger side ---------------------------------------------------

    /** Record a lend this device handed out (for the outstanding list). */
    fun recordLend(grant: KatasLendGrant) {
        // Dropping any entry with the same session first keeps sessions unique. Re-recording a
        // session replaces it and moves it to the end.
        _outstandingLends.value = _outstandingLends.value.filterNot { it.session == grant.session } + grant
    }

    /** Drop the lend with this session from the outstanding list. */
    fun revokeLend(session: String) {
        _outstandingLends.value = _outstandingLends.value.filterNot { it.session == session }
    }

    private fun loadBorrow(): KatasLendGrant? {
        val json = persistence.load() ?: return null
        val g = KatasLendCoding.decode(KatasLendGrant.serializer(), json) ?: return null
        // An expired stored grant is discarded and removed from persistence.
        if (g.isExpired()) { persistence.save(null); return null }
        return g
    }

    private fun saveBorrow() {
        // With no grant nothing is written; clear() does the removal.
        val g = _borrowGrant.value ?: return
        persistence.save(g.json())
    }
}
