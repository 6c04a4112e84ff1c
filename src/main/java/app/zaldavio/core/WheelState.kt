package app.zaldavio.core

/** The lifecycle of the live wheel session. */
enum class WheelState {
    /** No wheel, no in-flight connection. */
    IDLE,

    /** Scanning for the saved wheel. */
    SCANNING,

    /** BLE link being established. */
    CONNECTING,

    /** Connected but the model-specific handshake has not completed. */
    HANDSHAKING,

    /** Handshake complete and polls are returning fresh data. */
    LIVE,

    /** Was live, but no fresh frames arrive. */
    STALLED,

    /** No session. */
    DISCONNECTED,
}
