package app.zaldavio.core

/**
 * Which spoken languages the app can handle, and how the user's preference resolves to one of them.
 */
object VoiceLanguage {

    /** Sentinel meaning "follow the device's system language". */
    const val SYSTEM = "system"

    /** The supported voice languages. */
    val SUPPORTED: List<String> = listOf("en", "fr")

    /**
     * Resolve the active voice language: the user's explicit choice if it is "en" or "fr", else
     * French when the device language starts with "fr", else English.
     */
    fun resolve(stored: String?, deviceLanguage: String?): String = when (stored) {
        "en" -> "en"
        "fr" -> "fr"
        else -> {
            // Any stored value other than "en" or "fr", SYSTEM included, reaches here. Lowercasing
            // lets "FR" or "fr-CA" match the prefix; a null device language gives English.
            val d = deviceLanguage?.lowercase()
            if (d != null && d.startsWith("fr")) "fr" else "en"
        }
    }
}
