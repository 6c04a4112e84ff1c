package app.zaldavio.core

/**
 * Only FirstOpen and FirstView are matched by the coordinator's request methods.
 */
sealed interface TutorialTrigger {
    /** Plays once, when the app is first opened. */
    data object FirstOpen : TutorialTrigger

    /** Plays once, when the user first reaches [screenId]. */
    data class FirstView(val screenId: String) : TutorialTrigger

    /** Never auto-plays; only via explicit replay. */
    data object Manual : TutorialTrigger
}
