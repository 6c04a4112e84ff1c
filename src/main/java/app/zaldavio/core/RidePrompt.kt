package app.zaldavio.core

/** A watch-side prompt, identified by its [rawValue], and the actions it offers. */
enum class RidePrompt(val rawValue: String) {
    /**
     * The rawValue is the string matched by from(). It must stay distinct per entry.
     */
    PARKED_PAUSE_STOP("pps");

    fun getActions(): List<RidePromptAction> = when (this) {
        PARKED_PAUSE_STOP -> listOf(RidePromptAction.KEEP, RidePromptAction.PAUSE, RidePromptAction.STOP)
    }

    companion object {
        /** Looks the enum up by [rawValue]; `null` for an unknown string. */
        fun from(raw: String): RidePrompt? = entries.firstOrNull { it.rawValue == raw }
    }
}
