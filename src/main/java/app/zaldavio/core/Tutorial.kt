package app.zaldavio.core

/**
 * Tutorials are keyed by id in both the seen store and the replay lookup.
 */
data class Tutorial(
    val id: String,
    val titleRes: Int,
    val trigger: TutorialTrigger,
    /** When true the tutorial is held back until the coordinator is told it's safe to start. */
    val whenSafe: Boolean,
    val steps: List<TutorialStep>,
    /** Optional extra string resource for the tutorial; null when absent. */
    val outroRes: Int? = null
)
