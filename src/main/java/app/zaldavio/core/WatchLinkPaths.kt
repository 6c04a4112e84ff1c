package app.zaldavio.core

/** Paths for the phone ↔ watch link. */
object WatchLinkPaths {
    /**
     * Both ends must use identical path strings for messages to match.
     */
    const val TELEMETRY = "/relo/companion/telemetry"

    const val CONTROL = "/relo/companion/control"

    const val STATUS = "/relo/companion/status"

    const val CONTROL_ACK = "/relo/companion/control-ack"
}
