/*
 * Outgoing channel for preview, commit and cancel messages, each tagged with a transaction id.
 */
package app.zaldavio.core

interface LightPreviewTransport {
    val canPreview: Boolean

    fun sendPreview(preview: LightPreview, txnId: Int, ttlSeconds: Int)

    fun sendCommit(txnId: Int)

    fun sendCancel(txnId: Int)
}
