/*
 * Maps wheel brands to stable integer codes and display names, and guesses a brand from an
 * advertised device name by checking keyword lists in a fixed order where the first hit wins.
 */
package app.zaldavio.core

/**
 * Wheel brand/protocol.
 */
enum class WheelBrand(val rawValue: Int) {
    UNKNOWN(0),

    IN_MOTION_V2(1),

    BEGODE(2),

    KING_SONG(3),

    VETERAN(4),

    NOSFET(5),

    /**
     * Shares the "InMotion" display name with IN_MOTION_V2, but guess never returns it; a name
     * containing "nosfet" is guessed as VETERAN, not NOSFET.
     */
    IN_MOTION_CLASSIC(6);

    /** Human-readable brand name. */
    val displayName: String
        get() = when (this) {
            UNKNOWN -> "Wheel"
            IN_MOTION_V2 -> "InMotion"
            BEGODE -> "Begode"
            KING_SONG -> "KingSong"
            VETERAN -> "Veteran"
            NOSFET -> "Nosfet"
            IN_MOTION_CLASSIC -> "InMotion"
        }

    companion object {
        /** Guesses the brand from an advertised name (case-insensitive substring match). */
        fun guess(fromName: String?): WheelBrand {
            val s = fromName?.lowercase() ?: return UNKNOWN
            return when {
                // The order of these checks decides overlaps: "Sherman V12" hits VETERAN before
                // the InMotion "v12" keyword is tried.
                s.containsAny("kingsong", "king song", "ks-", "ks16", "ks18", "ks14", "ks-s") -> KING_SONG
                s.containsAny("veteran", "leaperkim", "sherman", "abrams", "patton", "lynx", "nosfet") -> VETERAN
                s.containsAny("begode", "gotway", "nikola", "msuper", "mten", "monster", "extreme", "master", "ex30", "ex20") -> BEGODE
                s.containsAny("inmotion", "adventure", "v14", "v13", "v12", "v11") -> IN_MOTION_V2
                else -> UNKNOWN
            }
        }

        private fun String.containsAny(vararg needles: String): Boolean = needles.any { contains(it) }
    }
}
