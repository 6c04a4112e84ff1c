package app.zaldavio.core

/**
 * Splits a raw BLE byte stream into complete InMotion V2 frames.
 *
 *  - `AA` HEAD bytes only mark the start of a new frame as `AA AA`, so we track
 *    the expected frame length and keep buffering until a frame is complete.
 *  - A frame can be split across BLE notifications, so we accumulate.
 *  - Escape pairs `A5 55` (= `AA`) and `A5 5A` (= `A5`) are decoded while
 *    counting the frame length; the returned frames are still escape-stuffed.
 */
class InMotionFrameAssembler(private val maxBufferSize: Int = 1024) {
    /**
     * Holds raw bytes as unsigned ints (0..255), so comparisons with 0xAA and 0xA5 work.
     */
    private val buffer: MutableList<Int> = mutableListOf()

    /** Append [data] and return every complete frame (from the `AA AA` head, still escape-stuffed). */
    fun ingest(data: ByteArray): List<ByteArray> {
        buffer.addAll(data.toUBytes().asList())
        val frames = mutableListOf<ByteArray>()
        while (true) {
            val frame = extractFrame() ?: break
            frames.add(frame)
        }
        // Runs after extraction, so only leftover unfinished data is dropped once it exceeds
        // maxBufferSize.
        if (buffer.size > maxBufferSize) buffer.clear()
        return frames
    }

    fun reset() { buffer.clear() }

    private fun extractFrame(): ByteArray? {
        while (true) {
            val aaIndex = buffer.indexOf(0xAA)
            // With no AA anywhere, nothing buffered can begin a frame.
            if (aaIndex < 0) { buffer.clear(); return null }
            if (aaIndex > 0) buffer.removeFront(aaIndex)
            if (buffer.size < 2) return null
            // A lone AA is not a head. Drop one byte and look for the next AA.
            if (buffer[1] != 0xAA) { buffer.removeFront(1); continue }

            val unescaped = mutableListOf<Int>()
            var expectedLength: Int? = null
            var bufIdx = 2
            // Walk forward from the second HEAD byte, decoding escape pairs,
            // until the frame is complete, we hit an AA (start of another frame) or run out.
            var nextFrameStart: Int? = null
            while (bufIdx < buffer.size) {
                if (expectedLength != null && unescaped.size >= expectedLength) break
                val b = buffer[bufIdx]
                when {
                    // Stuffing removes every raw AA from content, so an AA here means this frame
                    // was cut short. It is discarded from that point.
                    b == 0xAA -> { nextFrameStart = bufIdx; break }
                    b == 0xA5 && bufIdx + 1 < buffer.size -> {
                        when (buffer[bufIdx + 1]) {
                            0x55 -> { unescaped.add(0xAA); bufIdx += 2 }
                            0x5A -> { unescaped.add(0xA5); bufIdx += 2 }
                            else -> { unescaped.add(b); bufIdx += 1 }
                        }
                    }
                    // The byte after A5 decides what it means, so keep the buffer and wait for the
                    // next notification.
                    b == 0xA5 -> return null // trailing A5 awaiting next byte
                    else -> { unescaped.add(b); bufIdx += 1 }
                }
                if (expectedLength == null && unescaped.size >= 2) {
                    // Length counts command plus data. Adding flags, length and checksum gives the
                    // unescaped size, e.g. length 2 gives 5 bytes.
                    expectedLength = unescaped[1] + 3 // flags + length + checksum
                }
            }

            if (nextFrameStart != null) {
                buffer.removeFront(nextFrameStart)
                continue
            }
            val expected = expectedLength
            if (expected != null && unescaped.size >= expected) {
                val endIdx = bufIdx
                // bufIdx counts raw bytes, so the frame keeps the AA AA head and its escape pairs.
                val frame = ByteArray(endIdx) { i -> buffer[i].toByte() }
                buffer.removeFront(endIdx)
                return frame
            }
            // Incomplete frame: the buffer is kept so the next ingest can finish it.
            return null
        }
    }
}
