package app.zaldavio.core

/**
 * Decides who owns the wheel link:
 *
 * - The watch keeps the wheel whenever it can reach it.
 * - Otherwise the watch defers to the phone if the phone is riding or reachable.
 * - Failing both, the watch stays standalone.
 *
 * Hysteresis / debouncing lives in WatchModeHysteresis.
 */
object WatchModeSwitchPolicy {

    /** The instantaneous "who should own the link" decision. Pure. */
    fun autoMode(
        watchCanReachWheel: Boolean,
        phoneReachable: Boolean,
        phoneRiding: Boolean,
    ): WatchMode = when {
        // Order matters: a reachable wheel keeps STANDALONE even while the phone is riding. Moving
        // the phone checks first would change that outcome.
        watchCanReachWheel -> WatchMode.STANDALONE   // watch keeps the wheel
        phoneRiding -> WatchMode.COMPANION           // phone does the ride
        phoneReachable -> WatchMode.COMPANION
        else -> WatchMode.STANDALONE
    }
}
