package app.zaldavio.core

/** Op byte values of an [EffectTxnFrame]. */
enum class EffectTxnOp(val raw: Int) {
    /** Stage the frame's blob without applying it yet. */
    PREVIEW(1),

    /** Apply the staged blob. */
    COMMIT(2),

    /** Drop the staged blob without committing. */
    CANCEL(3)
}
