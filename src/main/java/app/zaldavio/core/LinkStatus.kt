package app.zaldavio.core

/**
 * How a connection is currently carrying data:
 *
 *   [CONNECTED] — currently exchanging data
 *   [CONNECTING]— actively (re)establishing
 *   [OFFLINE]   — a device is known but not currently reachable
 *   [NOT_PAIRED]— nothing paired yet
 *
 *   [hub]   — the hub: live when its transport is connected.
 *   [wheel] — the wheel: live when the hub is connected and there is live telemetry OR a
 *             successful control write.
 */
enum class LinkStatus {
    CONNECTED, CONNECTING, OFFLINE, NOT_PAIRED;

    /** True only for [CONNECTED]. */
    val isLiveNow: Boolean get() = this == CONNECTED

    /** Any device exists (everything but [NOT_PAIRED]). */
    val isKnown: Boolean get() = this != NOT_PAIRED

    companion object {
        /**
         * Branch order sets precedence: connected beats connecting, which beats merely known.
         */
        fun hub(isConnected: Boolean, isConnecting: Boolean, isKnown: Boolean): LinkStatus = when {
            isConnected -> CONNECTED
            isConnecting -> CONNECTING
            isKnown -> OFFLINE
            else -> NOT_PAIRED
        }

        fun wheel(
            hubConnected: Boolean,
            hubConnecting: Boolean,
            hasBinding: Boolean,
            telemetryFlowing: Boolean,
            controlProvenLive: Boolean,
        ): LinkStatus = when {
            // A connected hub alone is not enough. Without telemetry or a control write, the wheel
            // falls through to CONNECTING or OFFLINE.
            hubConnected && (telemetryFlowing || controlProvenLive) -> CONNECTED
            // A connecting hub reports the wheel CONNECTING even when hasBinding is false.
            hubConnecting -> CONNECTING
            // Commissioned-but-not-live → OFFLINE. NOT_PAIRED remains only when hasBinding is false.
            hasBinding -> OFFLINE
            else -> NOT_PAIRED
        }
    }
}
