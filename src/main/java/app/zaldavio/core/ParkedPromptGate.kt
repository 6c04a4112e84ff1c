package app.zaldavio.core

/**
 * Pure state for the parked Pause/Stop prompt.
 *
 * Rules: once speed stays below [movingFloorKmh] (or is unknown) for at least
 * [parkedPromptSeconds], the Pause/Stop prompt is raised once; it never times out.
 * Moving at or above the floor clears the stationary window and any pending
 * Pause/Stop prompt.
 */
class ParkedPromptGate(
    var movingFloorKmh: Double = 0.5,
    /** Seconds stationary before the Pause/Stop prompt is raised. */
    var parkedPromptSeconds: Double = 8.0,
) {
    private var parkedSinceSec: Double? = null
    private var promptShown = false
    var pending: RidePrompt? = null
        private set

    fun ingest(speedKmh: Double?, nowSec: Double) {
        // A null speed counts as stationary.
        if (speedKmh != null && speedKmh >= movingFloorKmh) {
            // Moving again dismisses any pending parked prompt.
            parkedSinceSec = null
            promptShown = false
            if (pending == RidePrompt.PARKED_PAUSE_STOP) pending = null
        } else if (parkedSinceSec == null) {
            // Only the first stationary sample sets the start, so later stopped samples do not
            // push the window forward.
            parkedSinceSec = nowSec // a stopped event starts the stationary window
        }
        val since = parkedSinceSec
        // With defaults, stopping at 100s raises the prompt on the first ingest at 108s or later.
        // A zero threshold raises it on the first stopped sample.
        if (since != null && !promptShown && nowSec - since >= parkedPromptSeconds) {
            promptShown = true
            pending = RidePrompt.PARKED_PAUSE_STOP // never times out
        }
    }

    /** A choice was made — clear the prompt. */
    fun clearPrompt() {
        // promptShown stays true, so the prompt cannot return until the rider moves again or
        // reset() runs.
        pending = null
    }

    fun reset() {
        parkedSinceSec = null
        promptShown = false
        pending = null
    }
}
