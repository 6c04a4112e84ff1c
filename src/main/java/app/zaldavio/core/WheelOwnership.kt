package app.zaldavio.core

/**
 * What we know about who is on the wheel.
 *
 * Reading the wheel is always allowed; acting on it (beeping, writing thresholds) is only
 * allowed once nobody is riding it.
 */
enum class WheelOwnership {
    /** A reading shows the wheel is being ridden: do not touch it. */
    RIDING,

    /** Nobody is on it. Safe to beep, safe to change thresholds. */
    NOT_RIDING,

    /** The evidence of riding has gone quiet and nothing has said otherwise. Do nothing. */
    UNKNOWN,
}
