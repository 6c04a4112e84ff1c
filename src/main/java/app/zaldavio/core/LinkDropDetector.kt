package app.zaldavio.core

/**
 * Dedups an established-session disconnect chip: the underlying connect/reconnect state can
 * re-assert "offline" more than once across a single dropped link, so a raw
 * "offline after online" edge would flash the banner repeatedly. [observe] reports true only on the
 * first offline edge *after* a connection; a reconnect (connected) re-arms it.
 */
class LinkDropDetector {
    private var everConnected = false
    private var reported = false
    /**
     * Inputs true, false, false give false, true, false. An offline before any connection gives
     * false.
     */
    fun observe(connected: Boolean): Boolean = when {
        // Clearing reported lets the next drop be reported again.
        connected -> { everConnected = true; reported = false; false }
        everConnected && !reported -> { reported = true; true }
        else -> false
    }
}
