package app.zaldavio.core

/** Wire contract for relaying a live heart-rate reading over the watch link. */
object HeartRateLink {
    /** Message path used to deliver a heart-rate reading. */
    const val MESSAGE_PATH = "/relo/hr"
}
