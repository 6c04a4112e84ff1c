package app.zaldavio.core

/**
 * Target of one 5-byte effect slot — `{fx, r, g, b, intensity}`.
 *
 * @property index the slot's position within [EffectConfig.slots]
 */
enum class EffectTarget(val index: Int) {
    PARKED(0),
    IDLE(1),
    ACCEL(2),
    BRAKE(3),
    TURN(4),
    FRONT(5),
    UNDER(6),
    BACK(7);

    /**
     * Indices 0..4 are motion states, each with a strip mask; 5..7 are light segments.
     */
    val isState: Boolean get() = index <= TURN.index
    val isSegment: Boolean get() = !isState

    val displayName: String
        get() = when (this) {
            PARKED -> "Parked"
            IDLE -> "Idle"
            ACCEL -> "Accelerating"
            BRAKE -> "Braking"
            TURN -> "Turning"
            FRONT -> "Front segment"
            UNDER -> "Under segment"
            BACK -> "Back segment"
        }
}
