package app.zaldavio.core

/**
 * Reassembles one relayed frame from several framed notifies. This class does no decryption.
 *
 * Each notify: `header[0]=protocolVersion, header[1]=msgId, header[2]=index | (last ? 0x80 : 0x00)` (so
 * `(index, last) = (header[2] and 0x7F, header[2] and 0x80 != 0)`). Notifies sharing a `msgId` belong to
 * one frame; payload `bytes[3..]` is appended in index order; when `last` is set the reassembled bytes are
 * returned.
 *
 * A short notify, a version mismatch, an index gap or a size-cap overrun drops the frame and resets.
 * Never throws: the reason is recorded on [lastReject].
 */
class BmsRelayReassembler {

    /** Why a notify was dropped. `null` after a frame has been returned. */
    sealed interface Reject {
        data class TooShort(val size: Int) : Reject
        data class UnsupportedVersion(val version: Int) : Reject
        data class OutOfOrder(val expected: Int, val got: Int) : Reject
        data class OverCap(val size: Int) : Reject
    }

    var lastReject: Reject? = null
        private set

    private var msgId: Int? = null
    private var buffer: ArrayList<Byte> = ArrayList()
    private var nextIndex: Int = 0

    /**
     * Feed ONE notify. Returns the fully-reassembled frame bytes when this was the last fragment of a
     * frame, else null. Sets [lastReject] on a malformed/ordering/cap fault — the reassembler drops and
     * resets, it never throws.
     */
    fun accept(notify: ByteArray): ByteArray? {
        // Uses <=, so a header-only notify with no payload is also rejected as TooShort.
        if (notify.size <= HEADER_LENGTH) {
            lastReject = Reject.TooShort(notify.size)
            reset()
            return null
        }
        val version = notify[0].toInt() and 0xFF
        if (version != SUPPORTED_VERSION) {
            lastReject = Reject.UnsupportedVersion(version)
            reset()
            return null
        }
        val msgId = notify[1].toInt() and 0xFF
        val lastHeader = notify[2].toInt() and 0xFF
        // Infix and binds tighter than !=, so 0x82 reads as index 2 with last set.
        val last = lastHeader and 0x80 != 0
        val index = lastHeader and 0x7F

        // A new msgId silently discards any partial frame and leaves lastReject unchanged. Its
        // first fragment must carry index 0.
        if (this.msgId != msgId) {
            this.msgId = msgId
            buffer = ArrayList()
            nextIndex = 0
        }
        // The index has 7 bits, so a frame's 129th fragment can never match and is rejected as
        // OutOfOrder.
        if (index != nextIndex) {
            lastReject = Reject.OutOfOrder(nextIndex, index)
            reset()
            return null
        }
        // Append payload bytes[3..].
        for (i in HEADER_LENGTH until notify.size) buffer.add(notify[i])
        // Checked after appending, so exactly 518 payload bytes pass and 519 are rejected.
        if (buffer.size > MAX_FRAME_BYTES) {
            lastReject = Reject.OverCap(buffer.size)
            reset()
            return null
        }
        nextIndex += 1
        if (!last) return null
        val frame = buffer.toByteArray()
        reset()
        // Cleared only on a completed frame, so a reject stays visible while later fragments
        // accumulate.
        lastReject = null
        return frame
    }

    fun reset() {
        msgId = null
        buffer = ArrayList()
        nextIndex = 0
    }

    companion object {
        /** protocolVersion byte @ bytes[0]; msgId @ bytes[1]; (index,last) packed in bytes[2]. */
        const val HEADER_LENGTH: Int = 3
        /** the ONLY supported protocolVersion (header[0]); any other → reject + reset. */
        const val SUPPORTED_VERSION: Int = 1
        /** Reassembled-frame size cap (bytes); bounds memory use. */
        const val MAX_FRAME_BYTES: Int = 518
    }
}
