package app.zaldavio.core

/** A gesture a tutorial step can ask for. */
enum class TutorialGesture { SWIPE_LEFT, SWIPE_RIGHT, SWIPE_UP, SWIPE_DOWN, LONG_PRESS, QUAD_TAP, TAP }
