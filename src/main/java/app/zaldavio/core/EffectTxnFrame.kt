package app.zaldavio.core

/**
 * Wire framing for the effect-transaction endpoint: a pure frame builder
 * that names the op and carries the bytes.
 */
object EffectTxnFrame {
    /** Wire-format version byte at the start of every frame. */
    const val version = 1

    /** Upper bound for a preview's TTL in seconds. */
    const val maxTtlSeconds = 30

    /**
     * preview frame: `{version u8} {op=1 u8} {txn_id u8} {ttl_s u8} {blob}` —
     * 4-byte header then the blob, verbatim.
     */
    fun preview(txnId: Int, ttlSeconds: Int, blob: ByteArray): ByteArray =
        byteArrayOf(
            version.toByte(),
            EffectTxnOp.PREVIEW.raw.toByte(),
            txnId.toByte(),
            minOf(ttlSeconds, maxTtlSeconds).toByte()
        ) + blob

    /** commit frame: `{version} {op=2} {txn_id} {reserved=0}`. */
    fun commit(txnId: Int): ByteArray =
        byteArrayOf(version.toByte(), EffectTxnOp.COMMIT.raw.toByte(), txnId.toByte(), 0x00)

    /** cancel frame: `{version} {op=3} {txn_id} {reserved=0}`. */
    fun cancel(txnId: Int): ByteArray =
        byteArrayOf(version.toByte(), EffectTxnOp.CANCEL.raw.toByte(), txnId.toByte(), 0x00)

    /** Bytes of header before the blob in a preview frame. */
    const val headerLength = 4
}
