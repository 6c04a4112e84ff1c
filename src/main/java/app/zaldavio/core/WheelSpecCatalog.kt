package app.zaldavio.core

/**
 * Wheel-model -> cell-count catalog: a static table of known models, each
 * with the name keys it is recognised by.
 */
object WheelSpecCatalog {
    /**
     * Order matters: match returns the first hit in this order, and specs(brand) keeps it.
     */
    val specs: List<WheelModelSpec> = listOf(
        WheelModelSpec("inmotion-v11", WheelBrand.IN_MOTION_V2, "V11 / V11Y", 20, listOf("v11", "v11y")),
        WheelModelSpec("inmotion-v12", WheelBrand.IN_MOTION_V2, "V12", 24, listOf("v12")),
        WheelModelSpec("inmotion-v13", WheelBrand.IN_MOTION_V2, "V13 Challenger", 30, listOf("v13", "challenger")),
        WheelModelSpec("inmotion-v14", WheelBrand.IN_MOTION_V2, "V14 Adventure", 32, listOf("v14", "adventure")),
        WheelModelSpec("veteran-sherman", WheelBrand.VETERAN, "Sherman / Sherman Max", 24, listOf("sherman", "sherman max")),
        WheelModelSpec("veteran-sherman-s", WheelBrand.VETERAN, "Sherman-S", 30, listOf("sherman s", "shermans")),
        WheelModelSpec("veteran-abrams", WheelBrand.VETERAN, "Abrams", 24, listOf("abrams")),
        WheelModelSpec("veteran-patton", WheelBrand.VETERAN, "Patton", 30, listOf("patton")),
        WheelModelSpec("veteran-lynx", WheelBrand.VETERAN, "Lynx", 36, listOf("lynx")),
        WheelModelSpec(
            "kingsong-ks14-16",
            WheelBrand.KING_SONG,
            "KS-14D / KS-14M / KS-14S / KS-16S / KS-18A / KS-18S",
            16,
            listOf("14d", "14m", "14s", "16s", "18a", "18s"),
        ),
        WheelModelSpec("kingsong-84v", WheelBrand.KING_SONG, "16X / 16XS / S16 / S18 / 18L / 18XL", 20, listOf("16x", "16 x", "16xs", "s16", "s18", "18l", "18xl")),
        WheelModelSpec("kingsong-s19", WheelBrand.KING_SONG, "S19", 24, listOf("s19")),
        WheelModelSpec("kingsong-s20-s22", WheelBrand.KING_SONG, "S20 / S22", 30, listOf("s20", "s22")),
    )

    /** All known models for [brand], in catalog order. */
    fun specs(brand: WheelBrand): List<WheelModelSpec> = specs.filter { it.brand == brand }

    /** The spec with this stable [id], or null if unknown. */
    fun spec(id: String): WheelModelSpec? = specs.firstOrNull { it.id == id }

    /**
     * Resolve a wheel name to its [WheelModelSpec], or null.
     *
     * Token-exact, not substring: the name is lowercased and split on any
     * non-alphanumeric run, and a key phrase matches only when its tokens
     * appear as a contiguous run. Each name token is also tried with a known
     * brand prefix removed ("KSS22" yields "s22", "LKS19" yields "s19").
     * Keys that another model's key extends ("sherman" vs "shermans") match
     * only when the following token is all digits or absent. Only matches of
     * the longest key phrase count; if they disagree on the cell count the
     * result is null.
     */
    fun match(name: String?, brand: WheelBrand? = null): WheelModelSpec? {
        if (name == null) return null
        val tokens = tokenize(name)
        // A name with no ASCII letters or digits yields no tokens and never matches.
        if (tokens.isEmpty()) return null
        val matched = mutableListOf<WheelModelSpec>()
        var bestLen = 0
        for (spec in specs) {
            for (key in spec.keys) {
                val keyTokens = key.split(' ')
                // A shorter key can no longer win. Equal lengths still run so ties collect several
                // specs.
                if (keyTokens.size < bestLen) continue
                // Example: "Sherman S" does not match "sherman", because the next token "s" has
                // letters. It matches "sherman s" instead. "Sherman 2" still matches "sherman".
                val digitFlex = key in multiClassBaseKeys
                val matchedThisKey = runStarts(tokens, keyTokens).any { start ->
                    !digitFlex || letterFreeAfter(tokens, start + keyTokens.size)
                }
                if (matchedThisKey) {
                    // A longer key phrase supersedes all shorter matches.
                    if (keyTokens.size > bestLen) {
                        bestLen = keyTokens.size
                        // Drops every match found with shorter key phrases.
                        matched.clear()
                    }
                    // One spec can match through several keys; it is listed once.
                    if (spec !in matched) matched.add(spec)
                }
            }
        }
        if (matched.isEmpty()) return null
        // Matches with differing cell counts are ambiguous.
        if (matched.distinctBy { it.cellCount }.size > 1) return null
        // With a known brand, only a match of that brand is accepted.
        if (brand != null && brand != WheelBrand.UNKNOWN) {
            // Null when no surviving match has this brand, even if other brands matched. UNKNOWN
            // is treated like no brand.
            return matched.firstOrNull { it.brand == brand }
        }
        // Same cell count everywhere, so the earliest spec in catalog order is returned.
        return matched.first()
    }

    /** Cell count for a wheel name, or null when the name does not resolve. */
    fun cellCount(name: String?, brand: WheelBrand? = null): Int? = match(name, brand)?.cellCount

    // Brand prefixes stripped from name tokens; the first one that fits wins.
    private val BRAND_PREFIXES = listOf(
        "kingsong", "leaperkim", "inmotion", "veteran", "begode", "gotway", "ks", "lk",
    )

    /**
     * The strict length check keeps a bare "ks" from becoming an empty token. "kingsong" is listed
     * before "ks", so it is tried first.
     */
    private fun prefix(run: String): String? =
        BRAND_PREFIXES.firstOrNull { run.length > it.length && run.startsWith(it) }

    /**
     * Keys that are a strict prefix of another model's key once spaces are
     * dropped; these only match when no letters follow them.
     */
    private val multiClassBaseKeys: Set<String> = buildSet {
        // Built once at object init. It reads specs, which must stay declared above this property.
        // Comparing only against other ids keeps a spec's own keys ("sherman s" vs "shermans")
        // from flagging each other.
        for (spec in specs) {
            for (key in spec.keys) {
                val base = key.replace(" ", "")
                val extended = specs.any { other ->
                    other.id != spec.id && other.keys.any { otherKey ->
                        val candidate = otherKey.replace(" ", "")
                        candidate.length > base.length && candidate.startsWith(base)
                    }
                }
                if (extended) add(key)
            }
        }
    }

    /**
     * Each word becomes a set of the raw word and its prefix-stripped form. "KSS22" gives
     * {"kss22", "s22"}, and "KS-S22" gives the two words "ks" and "s22".
     */
    private fun tokenize(name: String): List<Set<String>> =
        name.lowercase().split(Regex("[^a-z0-9]+")).filter { it.isNotEmpty() }.map { word ->
            val p = prefix(word)
            setOfNotNull(word, p?.let { word.substring(it.length) })
        }

    private fun runStarts(tokens: List<Set<String>>, keyTokens: List<String>): List<Int> {
        // An empty key, or a key longer than the name, has no possible start.
        if (keyTokens.isEmpty() || keyTokens.size > tokens.size) return emptyList()
        return (0..tokens.size - keyTokens.size).filter { start ->
            keyTokens.indices.all { k -> tokens[start + k].any { it == keyTokens[k] } }
        }
    }

    /** True when no token follows [index] or the token there has an all-digit form. */
    private fun letterFreeAfter(tokens: List<Set<String>>, index: Int): Boolean =
        if (index >= tokens.size) true
        else tokens[index].any { v -> v.all { it.isDigit() } }
}
