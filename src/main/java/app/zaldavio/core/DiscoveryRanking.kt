package app.zaldavio.core

/**
 * Rig-discovery shelf ordering for the pairing hub. Pure and android-free so the tie-break is
 * unit-testable.
 *
 * Items are ordered by [Tier] (declaration order), then strongest signal first.
 */
object DiscoveryRanking {
    /**
     * Declaration order IS the display precedence (ordinal 0 ranks first); do not reorder the
     * constants.
     */
    enum class Tier {
        /** A Lumpio not yet claimed on this phone. */
        NEW_LUMPIO,

        /** A Lumpio already claimed on this phone. */
        KNOWN_LUMPIO,

        /** Anything that is not a Lumpio. */
        VEHICLE,
    }

    /** The tier for an advertised device: non-Lumpios are [Tier.VEHICLE], Lumpios are
     *  [Tier.KNOWN_LUMPIO] when claimed on this phone and [Tier.NEW_LUMPIO] otherwise. */
    fun tier(isLumpio: Boolean, claimedOnThisPhone: Boolean): Tier = when {
        // Checked first, so a device that is not a Lumpio is a vehicle even when the claim flag is
        // set.
        !isLumpio -> Tier.VEHICLE
        claimedOnThisPhone -> Tier.KNOWN_LUMPIO
        else -> Tier.NEW_LUMPIO
    }

    /**
     * Order the shelf by tier, then by signal within a tier. `rssiOf` is "higher is stronger";
     * sortedWith is stable, so equal keys keep the input order.
     */
    fun <T> rank(items: List<T>, tierOf: (T) -> Tier, rssiOf: (T) -> Int): List<T> {
        // Ordinal keeps the enum's precedence, and negating RSSI puts the strongest signal first
        // within a tier. For example, -40 sorts before -70.
        return items.sortedWith(
            compareBy<T>({ tierOf(it).ordinal }, { -rssiOf(it) })
        )
    }
}
