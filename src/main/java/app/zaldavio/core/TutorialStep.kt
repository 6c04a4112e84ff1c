package app.zaldavio.core

/**
 * One step of a tutorial, which Active.step selects by index.
 */
data class TutorialStep(
    /** Tag of the element the step points at; may be null. */
    val anchor: String?,
    val copyRes: Int,
    /** Gesture the step asks for, if any. */
    val gesture: TutorialGesture? = null,
    /** Optional short cue string resource for the step; null when absent. */
    val cueRes: Int? = null
)
