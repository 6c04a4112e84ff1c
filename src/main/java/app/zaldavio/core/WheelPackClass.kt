package app.zaldavio.core

/**
 * The wheel's series cell count, expressed as everything the voltage machinery needs: the cell
 * count itself, and the full-charge voltage for that pack (`cells x 4.2 V`).
 *
 * [source] tells where the cell count came from; a catalog value is an estimate, not a
 * confirmation.
 */
data class WheelPackClass(
    /** The value as requested, before clamping. */
    private val requestedCellCount: Int,
    val source: Source,
) {
    /** Clamped to >= 1. */
    val cellCount: Int = requestedCellCount.coerceAtLeast(1)

    enum class Source {
        /** From a charge profile the rider saved for this wheel. */
        RIDER_CONFIRMED,

        /** From [WheelSpecCatalog]. */
        CATALOG,
    }

    /** The source byte sent in [rigConfigPayload]. */
    val wireSource: Int
        get() = when (source) {
            // Wire values are fixed here rather than taken from the ordinal, so reordering Source
            // leaves the payload unchanged.
            Source.RIDER_CONFIRMED -> 1
            Source.CATALOG -> 2
        }

    /** `{cell_count, source}` as sent to the rig. */
    fun rigConfigPayload(): ByteArray = byteArrayOf(cellCount.toByte(), wireSource.toByte())

    /** The full-charge voltage for this pack. */
    val fullChargeVoltage: Double
        get() = cellCount * 4.2

    companion object {
        /**
         * Resolution order:
         * 1. [confirmedCellCount], the cell count the rider confirmed for this wheel.
         * 2. [WheelSpecCatalog] row for [brand] + [wheelName].
         *
         * Returns null when neither has an answer.
         */
        fun resolve(
            wheelName: String?,
            brand: WheelBrand? = null,
            profiles: List<WheelChargeProfile> = emptyList(),
        ): WheelPackClass? {
            // A rider-confirmed count always wins; the catalog is asked only when the profiles
            // give no single answer.
            confirmedCellCount(wheelName, profiles)?.let { return WheelPackClass(it, Source.RIDER_CONFIRMED) }
            WheelSpecCatalog.cellCount(wheelName, brand)?.let { return WheelPackClass(it, Source.CATALOG) }
            return null
        }

        /**
         * The cell count the rider confirmed for this wheel, or null when there is none or the
         * matching profiles disagree.
         */
        fun confirmedCellCount(wheelName: String?, profiles: List<WheelChargeProfile>): Int? {
            val name = normalized(wheelName) ?: return null
            // BLE advert names are short and weak; keep the match conservative.
            if (name.length < 3) return null
            // Equal counts from several matching profiles collapse to one; two different counts
            // yield null, so resolve falls back to the catalog.
            return profiles
                .mapNotNull { p ->
                    val saved = normalized(p.name)
                    // Matches on a substring either way after trim and lowercase, so saved "abc"
                    // matches advert "abc 2"; both sides need at least 3 characters.
                    if (saved != null && saved.length >= 3 && (name.contains(saved) || saved.contains(name))) {
                        p.cellCount
                    } else {
                        null
                    }
                }
                .distinct()
                .singleOrNull()
        }

        private fun normalized(value: String?): String? =
            value?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
    }
}
