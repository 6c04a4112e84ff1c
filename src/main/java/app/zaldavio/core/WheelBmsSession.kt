package app.zaldavio.core

/**
 * The wheel-battery (BMS) side-channel. [send] writes poll frames to the
 * transport; [onDirectFrame] takes BMS answers arriving directly and
 * [onRelayNotify] takes fragments from the BMS relay path.
 */
class WheelBmsSession(
    private val send: ((ByteArray) -> Unit)? = null,
) {
    /** Frames received that failed to parse as InMotion BMS responses. */
    var unparsedFrames: Int = 0
        private set

    private val state = InMotionBmsState()
    private val reassembler = BmsRelayReassembler()

    val packs: List<InMotionBmsPack> get() = state.reportedPacks

    /** Any answer ever seen. */
    val hasAnswered: Boolean get() = state.reportedPacks.isNotEmpty()

    /** Last BMS-relay reassembly reject. */
    val lastRelayReject: BmsRelayReassembler.Reject? get() = reassembler.lastReject

    /** Number of packs covered by a poll cycle, clamped to 1..4. */
    var packsToPoll: Int = 4
        set(value) {
            // Out-of-range counts are clamped, not rejected: 0 polls one pack and 9 polls four.
            field = value.coerceIn(1, 4)
        }

    /** Clock used to timestamp ingested responses. */
    var nowMillis: () -> Long = { 0L }

    /** Sends one poll cycle; false when no [send] hook is configured. */
    fun poll(): Boolean {
        // Without a send hook nothing is written, and the caller sees false.
        val s = send ?: return false

        for (frame in InMotionBmsProtocol.pollCycle(packsToPoll)) s(frame)
        return true
    }

    /** A complete frame received directly from the wheel. */
    fun onDirectFrame(frame: ByteArray) = consume(frame)

    /** A relay notify fragment; a completed frame is parsed. */
    fun onRelayNotify(notify: ByteArray) {
        // accept yields null until a fragment completes a frame, so only whole frames reach
        // parsing.
        reassembler.accept(notify)?.let(::consume)
    }

    /** Drop the relay reassembler's partial frame; decoded state stays. */
    fun reset() = reassembler.reset()

    /** Drop decoded packs, the reassembler state and the unparsed-frame count. */
    fun forgetPacks() {
        state.clear()
        reassembler.reset()
        unparsedFrames = 0
    }

    private fun consume(frame: ByteArray) {
        val r = InMotionBmsProtocol.parseResponse(frame)

        // A bad frame only bumps the counter. Packs decoded earlier are kept.
        if (r == null) {
            unparsedFrames++
            return
        }

        // The timestamp comes from nowMillis, which returns 0 until it is replaced.
        state.ingest(r, nowMillis())
    }
}
