package app.zaldavio.core

/**
 * Explizite Vorschau-Semantik: [select] feuert eine Live-Vorschau, [keepAliveTick]
 * aktualisiert sie periodisch, [cancel] verwirft sie, [commit] übernimmt sie dauerhaft.
 */
class LightPreviewCoordinator(
    private val transport: LightPreviewTransport,
    val keepAliveIntervalMs: Long = 1000L,
    val ttlSeconds: Int = 0,
) {
    var previewing: LightScenePreset? = null
        private set
    var committed: LightScenePreset? = null
        private set
    private var txnId: Int = 0
    private var txnSeed: Int = 0

    val activeTxnId: Int get() = txnId
    val canPreview: Boolean get() = transport.canPreview

    /** Neue Sitzung — setzt Vorschau, Commit-Stand und Transaktion zurück. */
    fun open() {
        previewing = null
        committed = null
        // txnSeed is kept, so IDs continue across sessions rather than restarting.
        txnId = 0
    }

    /** Neue Vorschau mit frischer Transaktions-ID starten. */
    fun select(preset: LightScenePreset) {
        txnId = nextTxnId()
        previewing = preset
        // A new preview replaces any earlier committed state.
        committed = null
        sendPreview()
    }

    /** Commit — übernimmt die aktuelle Vorschau dauerhaft. */
    fun commit() {
        val active = previewing ?: return
        // Without both a preview and a non-zero ID, commit sends nothing and changes nothing.
        if (txnId == 0) return
        transport.sendCommit(txnId)
        committed = active
        previewing = null
        txnId = 0
    }

    /** Cancel — verwirft die Vorschau. */
    fun cancel() {
        // Cancel is sent only for an open transaction, but local state is always cleared.
        if (previewing != null && txnId != 0) {
            transport.sendCancel(txnId)
        }
        previewing = null
        txnId = 0
    }

    /** Keep-Alive-Tick — wiederholt die aktuelle Vorschau, bis sie commitet oder gecancelt wird. */
    fun keepAliveTick() {
        // The same txnId is resent, so the receiver sees one continuous preview.
        if (previewing == null) return
        sendPreview()
    }

    private fun sendPreview() {
        val active = previewing ?: return
        if (txnId == 0) return
        transport.sendPreview(active.preview, txnId, ttlSeconds)
    }

    /**
     * Cycles 1..255 and skips 0, because 0 means no transaction. After 255 comes 1.
     */
    private fun nextTxnId(): Int {
        txnSeed = (txnSeed + 1) and 0xFF
        if (txnSeed == 0) txnSeed = 1
        return txnSeed
    }
}
