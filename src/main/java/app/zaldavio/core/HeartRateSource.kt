package app.zaldavio.core

/** Which device produced the live heart-rate reading shown in a session. */
enum class HeartRateSource {
    /** No reading yet (or the active source went stale / dropped). */
    NONE,

    /** The watch's heart-rate sensor. */
    WATCH,

    /** A standard BLE HR-service strap. */
    BLE_STRAP,
}
