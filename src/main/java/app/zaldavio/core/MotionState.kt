package app.zaldavio.core

/** Confirmed motion states. */
enum class MotionState { PARKED, IDLE, ACCELERATING, BRAKING }
