package app.zaldavio.core

/** One watch action button. */
enum class RidePromptAction(val key: String) {
    KEEP("krd"),
    PAUSE("prd"),
    STOP("srd");

    /** The control command for this action. */
    fun getCommand(): WatchControlCommand = when (this) {
        // The when is exhaustive, so a new action will not compile until it is mapped.
        KEEP -> WatchControlCommand.KeepRiding
        PAUSE -> WatchControlCommand.PauseRide
        STOP -> WatchControlCommand.StopRide
    }
}
