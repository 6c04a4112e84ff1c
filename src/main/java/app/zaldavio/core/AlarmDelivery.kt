package app.zaldavio.core

/**
 * Where an alarm is sent, decided apart from Android.
 */
object AlarmDelivery {

    /**
     * Whether any cue reached a person.
     */
    fun reachedRider(results: List<AlarmCueResult>): Boolean =
        results.any { it.delivered }

    /**
     * Whether nothing was heard, so something else has to be tried.
     *
     * An empty list does not count as "nothing was heard".
     */
    fun needsFallback(results: List<AlarmCueResult>): Boolean =
        results.isNotEmpty() && results.none { it.delivered }

    /**
     * Where the cue goes when the first one was not heard.
     */
    fun fallbackChannel(route: AlarmDeliveryRoute): AlarmCueChannel = when (route) {
        // The fallback always differs from the primary channel for the same route.
        AlarmDeliveryRoute.NOTIFICATION -> AlarmCueChannel.TONE
        AlarmDeliveryRoute.HAPTIC -> AlarmCueChannel.NOTIFICATION
    }

    /**
     * The channel tried first for a route.
     */
    fun primaryChannel(route: AlarmDeliveryRoute): AlarmCueChannel = when (route) {
        // BUZZ is no route's primary or fallback, so it is reached only through dispatch.
        AlarmDeliveryRoute.NOTIFICATION -> AlarmCueChannel.NOTIFICATION
        AlarmDeliveryRoute.HAPTIC -> AlarmCueChannel.TONE
    }

    /**
     * Runs the cue for one channel and returns what it reported.
     */
    fun dispatch(
        channel: AlarmCueChannel,
        buzz: () -> AlarmCueResult,
        tone: () -> AlarmCueResult,
        notification: () -> AlarmCueResult,
    ): AlarmCueResult = when (channel) {
        AlarmCueChannel.BUZZ -> buzz()
        AlarmCueChannel.TONE -> tone()
        AlarmCueChannel.NOTIFICATION -> notification()
    }

    /**
     * `channel=reason` for every cue that did not land, or null when all did.
     */
    fun failureSummary(results: List<AlarmCueResult>): String? {
        val failed = results.filterNot { it.delivered }
        if (failed.isEmpty()) return null
        // For example, TONE failed with "muted" plus NOTIFICATION delivered gives "TONE=muted".
        return failed.joinToString("; ") { "${it.channel}=${it.reason}" }
    }
}
