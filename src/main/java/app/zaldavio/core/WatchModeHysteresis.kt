package app.zaldavio.core

/**
 * Debounce for the *auto* mode: only switch after `switchAfterTicks` consecutive
 * samples agree on a new mode.
 *
 * A manual override calls [adopt] directly and bypasses this.
 */
class WatchModeHysteresis(
    private val switchAfterTicks: Int = 3,
    initial: WatchMode = WatchMode.STANDALONE,
) {
    var mode: WatchMode = initial
        private set

    private var candidate: WatchMode? = null
    private var streak: Int = 0

    /** Take `mode` immediately and clear any pending candidate (manual override). */
    fun adopt(mode: WatchMode) {
        this.mode = mode
        candidate = null
        streak = 0
    }

    /** Feed one observation; returns the (possibly newly switched) auto mode. */
    fun update(watchCanReachWheel: Boolean, phoneReachable: Boolean, phoneRiding: Boolean): WatchMode {
        val inst = WatchModeSwitchPolicy.autoMode(watchCanReachWheel, phoneReachable, phoneRiding)
        // Seeing the current mode resets the streak, so the agreeing samples must be consecutive.
        if (inst == mode) { candidate = null; streak = 0; return mode }
        // A different candidate restarts the count at 1. With the default of 3, a switch needs
        // three agreeing samples in a row.
        if (inst == candidate) streak++ else { candidate = inst; streak = 1 }
        if (streak >= switchAfterTicks) { mode = inst; candidate = null; streak = 0 }
        return mode
    }
}
