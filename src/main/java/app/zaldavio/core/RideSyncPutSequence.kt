package app.zaldavio.core

/**
 * Allocator for outgoing PUT sequence numbers. The cursor is persisted as a
 * block high-watermark, written once per block of [blockSize] allocations
 * rather than on every one, so a restart resumes past any number that may
 * already have been handed out.
 */
class RideSyncPutSequence(
    restoredWatermark: Long = 0,
    private val blockSize: Long = DEFAULT_BLOCK_SIZE,
    private val persistWatermark: (Long) -> Unit = {},
) {
    private var seq: Long = restoredWatermark
    private var watermark: Long = restoredWatermark

    /**
     * The next sequence number. Increments before use, so numbers start at
     * the restored watermark plus one.
     */
    fun next(): Long {
        // Crossing the watermark persists the next block's end before any number in it is
        // returned. With watermark 64 and block size 64, 128 is saved before 65 is handed out.
        if (seq >= watermark) {
            val newWatermark = seq + blockSize
            persistWatermark(newWatermark)
            watermark = newWatermark
        }
        seq += 1
        return seq
    }

    /** The durable high-water mark a fresh session could safely resume from. */
    fun snapshot(): Long = watermark

    companion object {
        /** Default number of allocations per persisted block. */
        const val DEFAULT_BLOCK_SIZE = 64L
    }
}
