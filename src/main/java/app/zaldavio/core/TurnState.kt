package app.zaldavio.core

/** Blinkzustand. */
enum class TurnState { NONE, LEFT, RIGHT, HAZARD }
