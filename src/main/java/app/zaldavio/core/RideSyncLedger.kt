package app.zaldavio.core

/**
 * Tracks which ride files have been delivered to the phone, keyed by
 * [RideFileEntry.relativePath]. A file counts as delivered only when the
 * caller marks it with a confirmed import; anything else never counts.
 */
class RideSyncLedger(
    private val confirmed: MutableSet<String> = LinkedHashSet(),
) {

    /** Marks [entry] as delivered. Ignored unless [importConfirmed] is true. */
    fun markDelivered(entry: RideFileEntry, importConfirmed: Boolean) {
        // An unconfirmed mark is a no-op rather than a removal, so it never clears a delivery
        // already recorded.
        if (!importConfirmed) return
        confirmed += entry.relativePath
    }

    /** True if this file has a confirmed delivery recorded. */
    fun isDelivered(entry: RideFileEntry): Boolean = entry.relativePath in confirmed

    /** True only when the ride has at least one file and all of them are delivered. */
    fun isRideSynced(entries: List<RideFileEntry>): Boolean =
        entries.isNotEmpty() && entries.all(::isDelivered)

    /** Undelivered files, in the order given. */
    fun pending(ridesOldestFirst: List<List<RideFileEntry>>): List<RideFileEntry> =
        ridesOldestFirst.flatten().filterNot(::isDelivered)

    /**
     * Both counts are in rides, not files; a ride with no files is left out of both.
     */
    data class Counts(
        val recorded: Int,
        val pending: Int,
        /** True by default: deliveries are only those confirmed through this ledger. */
        val confirmedByThisLedgerOnly: Boolean = true,
    )

    fun counts(ridesOldestFirst: List<List<RideFileEntry>>): Counts {
        // Empty rides are skipped so a ride with no files is neither recorded nor pending.
        val recorded = ridesOldestFirst.count { it.isNotEmpty() }
        val pending = ridesOldestFirst.count { it.isNotEmpty() && !isRideSynced(it) }
        return Counts(recorded, pending)
    }

    /** Snapshot of delivered relative paths, for persisting. */
    fun snapshot(): Set<String> = confirmed.toSet()
}
