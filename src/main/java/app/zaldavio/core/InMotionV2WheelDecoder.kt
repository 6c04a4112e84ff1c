package app.zaldavio.core

/**
 * InMotion V2 wheel decoder: assembles frames, parses telemetry, sends the
 * init sequence, polls the telemetry request and forwards headlight + horn.
 */
class InMotionV2WheelDecoder : WheelDecoder {

    override val brand = WheelBrand.IN_MOTION_V2

    override val caps: WheelCaps
        get() = WheelCaps(
            brand = WheelBrand.IN_MOTION_V2,
            hasHeadlight = true,
            hasCurrent = true,
            hasTemp = true,
            modelName = "InMotion",
        )

    override val pollInterval: Double
        get() = 0.2

    private val assembler = InMotionFrameAssembler()

    override fun feed(data: ByteArray): EUCTelemetry? {
        var result: EUCTelemetry? = null
        // Only the last telemetry frame in this chunk is returned. Non-telemetry frames are
        // dropped.
        for (frame in assembler.ingest(data)) {
            InMotionTelemetryParser.parse(frame)?.let { result = it }
        }
        return result
    }

    /**
     * Six handshake packets 50 apart, the last followed by 200, then one telemetry request.
     */
    override fun initSequence(): List<WheelInitPacket> {
        val packets = InMotionCommandEncoder.getHandshakeSequence().map { bytes ->
            WheelInitPacket(packet = bytes, delayMs = 50)
        }.toMutableList()
        // The last handshake packet waits longer before the next send.
        if (packets.isNotEmpty()) {
            // The packet is rebuilt with the same bytes and only the delay changed.
            packets[packets.lastIndex] = WheelInitPacket(packet = packets[packets.lastIndex].packet, delayMs = 200)
        }
        // Then request telemetry, no delay.
        packets.add(WheelInitPacket(packet = InMotionCommandEncoder.getTelemetryRequest(), delayMs = 0))
        return packets
    }

    override fun pollPacket(): ByteArray = InMotionCommandEncoder.getTelemetryRequest()

    override fun headlightCommand(on: Boolean): ByteArray = InMotionCommandEncoder.headlight(on)

    override fun beepCommand(): ByteArray = InMotionCommandEncoder.getHorn()

    override fun reset() {
        // Drops any partial frame so it can't merge with bytes from a later stream.
        assembler.reset()
    }
}
