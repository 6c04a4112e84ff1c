package app.zaldavio.core

/**
 * What actually happened when one channel was asked to deliver.
 */
data class AlarmCueResult(
    val channel: AlarmCueChannel,
    /** Whether a person may be assumed to have heard it. */
    val delivered: Boolean,
    /** Why it was not delivered; null when it was. */
    val reason: String? = null,
) {
    init {
        // Keeps reason tied to failure, so every undelivered cue carries a reason to report.
        require(delivered == (reason == null)) {
            "an undelivered cue must carry a reason, a delivered one must not"
        }
    }

    companion object {
        fun ok(channel: AlarmCueChannel) = AlarmCueResult(channel, delivered = true)

        /**
         * A blank reason becomes "unknown" so a failure always names some cause.
         */
        fun failed(channel: AlarmCueChannel, reason: String) =
            AlarmCueResult(channel, delivered = false, reason = reason.ifBlank { "unknown" })
    }
}
