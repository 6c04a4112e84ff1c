package app.zaldavio.core

/**
 * Live wheel telemetry has two sources: the hub session and the app's own
 * direct link to the wheel. [decide] is the whole policy for acquiring and
 * releasing the direct link; [origin] picks which source a reading is
 * attributed to.
 */
object WheelSourceArbiter {
    /** Hub silence tolerated before the direct link may connect while the hub is still bound to the wheel. */
    const val HUB_GRACE_MS = 8_000L

    /** Sentinel for hub telemetry that has been silent indefinitely. */
    const val HUB_SILENT_FOREVER = Long.MAX_VALUE

    /** Snapshot of everything [decide] looks at. */
    data class Conditions(
        /** The direct link is enabled. */
        val directEnabled: Boolean,
        /** The direct link currently holds the wheel. */
        val directHoldingWheel: Boolean,
        /** Hub telemetry is currently arriving. */
        val hubTelemetryFlowing: Boolean,
        /** A hub session is connected. */
        val hubLinkConnected: Boolean,
        /** That hub session is bound to the wheel. */
        val hubBoundToWheel: Boolean,
        /** ms the hub telemetry has been silent; [HUB_SILENT_FOREVER] when indefinitely. */
        val hubSilentForMs: Long,
    )

    /**
     * Acquire/release decision for the direct connection.
     *
     * A disabled direct link, or flowing hub telemetry, releases the wheel if
     * the direct link holds it. Otherwise a held wheel stays held, and a
     * connected, bound hub that has been silent for less than [graceMs] keeps
     * the direct link from connecting.
     */
    fun decide(c: Conditions, graceMs: Long = HUB_GRACE_MS): DirectLinkAction = when {
        /**
         * Checked first, so a disabled link never connects. HOLD here only means no change when
         * the link does not hold the wheel.
         */
        !c.directEnabled -> if (c.directHoldingWheel) DirectLinkAction.RELEASE else DirectLinkAction.HOLD
        /**
         * Flowing hub telemetry outranks the direct link. It is checked before the held-wheel case
         * so that a held wheel is released as soon as the hub delivers.
         */
        c.hubTelemetryFlowing -> if (c.directHoldingWheel) DirectLinkAction.RELEASE else DirectLinkAction.HOLD
        c.directHoldingWheel -> DirectLinkAction.HOLD
        /**
         * The comparison is strict. With the default 8_000 ms grace, 7_999 ms of silence holds and
         * 8_000 connects. HUB_SILENT_FOREVER is never below any grace, so an indefinitely silent
         * hub never blocks.
         */
        c.hubLinkConnected && c.hubBoundToWheel && c.hubSilentForMs < graceMs -> DirectLinkAction.HOLD
        else -> DirectLinkAction.CONNECT
    }

    /**
     * The telemetry-origin preference: hub readings first, direct wheel
     * readings second, NONE when neither holds data.
     */
    fun origin(hubHasReading: Boolean, directHasReading: Boolean): RideTelemetryOrigin = when {
        // Hub wins even when the direct link also has a reading.
        hubHasReading -> RideTelemetryOrigin.HUB
        directHasReading -> RideTelemetryOrigin.DIRECT
        else -> RideTelemetryOrigin.NONE
    }
}
