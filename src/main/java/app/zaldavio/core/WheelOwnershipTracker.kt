package app.zaldavio.core

/**
 * Tracks whether a rider is on the wheel, given that riding is inferred from evidence that can
 * expire.
 *
 * The asymmetry is the whole point: **evidence says a session is live immediately, and it takes
 * repeated evidence to say it has stopped.** The wheel is only declared free once
 * [confirmFrames] free readings in a row have contradicted riding.
 */
class WheelOwnershipTracker(
    private val confirmFrames: Int = DEFAULT_CONFIRM_FRAMES,
) {
    companion object {
        const val DEFAULT_CONFIRM_FRAMES = 3
    }

    /**
     * Starts free, so mayAcquire() is true before any reading arrives.
     */
    var state: WheelOwnership = WheelOwnership.NOT_RIDING
        private set

    private var freeStreak = 0

    /** A reading showed the wheel being ridden: it is being ridden, full stop. */
    fun onRidingReading() {
        state = WheelOwnership.RIDING
        freeStreak = 0
    }

    /** A reading showed nobody on the wheel. */
    fun onFreeReading() {
        // Counts in RIDING and UNKNOWN alike; with the default 3, the third free reading in a row
        // releases. A confirmFrames of zero or less releases on the first.
        if (++freeStreak >= confirmFrames) {
            state = WheelOwnership.NOT_RIDING
            // Cap the streak so further free readings do not keep counting.
            freeStreak = confirmFrames
        }
    }

    /**
     * The evidence has gone quiet. That does not mean riding stopped, so the streak restarts and
     * RIDING becomes UNKNOWN.
     */
    fun onEvidenceLost() {
        freeStreak = 0
        // A wheel already NOT_RIDING stays so; only the streak resets.
        if (state == WheelOwnership.RIDING) {
            state = WheelOwnership.UNKNOWN
        }
    }

    /**
     * The rider has said the wheel is released. This is the only thing that releases it without
     * waiting, and it has to be taken on their word.
     */
    fun riderAssertsReleased() {
        state = WheelOwnership.NOT_RIDING
        freeStreak = confirmFrames
    }

    /** May we behave as though nobody is aboard — beep, persist thresholds? */
    fun mayAcquire(): Boolean = state == WheelOwnership.NOT_RIDING
}
